/*
 * Reply of v3 payments/register; data.attributes.id addresses the completion call.
 */
package com.garratro.billet.commonlib.data;

public class Response3DsRegister {
    public Data data;

    public Response3DsRegister() {
    }

    public static class Data {
        public String type;
        public Attributes attributes;
    }

    public static class Attributes {
        public String id;
        public String status;
    }
}
