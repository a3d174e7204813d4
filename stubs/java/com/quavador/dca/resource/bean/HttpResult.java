// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.bean): the JSON envelope of
// a resource reply, {"code":0,"msg":"...","result":{...}}; code 0 is success.
package com.quavador.dca.resource.bean;

public class HttpResult<T> {
    private int code;
    private String msg;
    private T result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }
}
