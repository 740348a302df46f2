package com.norneno.data.ws.response;

import com.google.gson.annotations.SerializedName;
import com.norneno.data.dto.FieldError;

/**
 * The envelope of every server reply: the payload in {@code data} (or in a subclass's own fields),
 * or an {@code error} with its code, the server's message and the variables the message needs, and
 * for a rejected form the field errors.
 */
public class BaseResponse<T> {
    /**
     * Gson sets these fields by reflection, without the setters.
     */
    private T data;
    private Error error;
    private FieldError fieldError;

    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
    public Error getError() { return error; }
    public void setError(Error error) { this.error = error; }
    public FieldError getFieldError() { return fieldError; }
    public void setFieldError(FieldError fieldError) { this.fieldError = fieldError; }

    public static class Error {
        /**
         * Boxed, so a missing code stays null.
         */
        private Integer code;
        /**
         * The JSON "message" lands in serverMessage; this annotation must stay if the field is
         * renamed.
         */
        @SerializedName("message")
        private String serverMessage;
        private Variables variables;

        public Integer getCode() { return code; }
        public String getServerMessage() { return serverMessage; }
        public Variables getVariables() { return variables; }
    }

    /** The values an error message names: a blocked user, a food out of stock, a wait in seconds. */
    public static class Variables {
        private String userId;
        private String phone;
        private String name;
        /**
         * seconds comes as text, not as a number.
         */
        private String seconds;
        /**
         * Primitive counts read 0 when the reply leaves them out.
         */
        private int stockCount;
        private int needCount;

        public String getUserId() { return userId; }
        public String getPhone() { return phone; }
        public String getName() { return name; }
        public String getSeconds() { return seconds; }
        public int getStockCount() { return stockCount; }
        public int getNeedCount() { return needCount; }
    }
}
