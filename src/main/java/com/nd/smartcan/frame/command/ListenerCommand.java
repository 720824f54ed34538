/*
 * Command that delivers data to a listener: CommandHandler.dispatch sets the flag, listener and
 * params, then run hands all three to onRetrieve and returns null.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.log.Log2;

import java.util.Map;

public abstract class ListenerCommand<L> implements Command<Void>{

    protected L listener;

    protected boolean flag;

    protected Map<String, Object> params;

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public final Void run() throws Exception {
        // A null listener is only logged; onRetrieve is still called with it, so implementations
        // must handle null.
        if (listener == null) {
            Log2.debug(getClass(), "Retrieve listener is null");
        }
        this.onRetrieve(listener, params, flag);
        return null;
    }

    public abstract void onRetrieve(L listener, Map<String, Object> params, boolean flag);
}
