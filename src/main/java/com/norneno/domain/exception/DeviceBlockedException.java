package com.norneno.domain.exception;

/** Server code 100: this device or user is blocked; the id and phone are shown with a call button. */
public class DeviceBlockedException extends Exception {
    /**
     * Both start null and are set after construction; either may stay null.
     */
    private String userId;
    private String phone;

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }
}
