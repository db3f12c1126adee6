/*
 * Carries a site error's HTTP status and message so callers can branch on 401 versus 403.
 */
package cn.jalvelin.sponsor.net;

/**
 * 网站返回的错误：HTTP 状态码与网站给出的说明。
 */
public class ApiException extends Exception {

    /**
     * Raw HTTP status; SiteClient throws this only for a status outside 200-299.
     */
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** 403：服务器未注册或已被停用。 */
    public boolean isServerDisabled() {
        return code == 403;
    }

    /** 401：server_id 或 secret 不正确。 */
    public boolean isAuthFailure() {
        return code == 401;
    }
}
