/*
 * Lists the kinds of route a dispatcher can report, each carrying its own name as its string
 * value.
 */
package com.nd.sdp.router;

public enum RouteType{
    CMP("CMP"), SCHEME("SCHEME"), INTENT("INTENT"), NULL("NULL");

    String value;

    RouteType(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
