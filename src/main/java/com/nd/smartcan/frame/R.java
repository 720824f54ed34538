package com.nd.smartcan.frame;

/**
 * Class used to store SmartCan 's constants. 
 */
public final class R
{
	public static final class array
	{
		/**
		 * Array of strings you can use as error message content. 
		 */
		public static final int error_code_message = 0x7f030000;
		/**
		 * Array of strings you can use as error string content. 
		 */
		public static final int error_code_string = 0x7f030001;
		/**
		 * Array of status code values. 
		 */
		public static final int status_code_values = 0x7f03000d;

		private array ()
		{
		}

	}

}
