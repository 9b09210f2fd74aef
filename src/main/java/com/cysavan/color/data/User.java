/*
 * Bean for the user section of the config, one string per key, each filled by fastjson through the
 * setter named after that key. Nothing here checks the values, and a key missing from the json
 * leaves its getter returning null.
 */
package com.cysavan.color.data;

/**
 * User section strings of the config.
 */
public class User {
    private String signup;
    private String signin;
    private String signout;
    /**
     * The underscored keys keep their underscores in the accessors, as in setGet_info; renaming a
     * setter changes which json key fills it.
     */
    private String get_info;
    private String set_info;
    private String modify_password;
    private String get_verify_code;
    private String verify;
    /**
     * The only camel-case key; setBindUserDevice matches it as written.
     */
    private String bindUserDevice;
    private String search;

    public String getSignup() {
        return signup;
    }

    public void setSignup(String signup) {
        this.signup = signup;
    }

    public String getSignin() {
        return signin;
    }

    public void setSignin(String signin) {
        this.signin = signin;
    }

    public String getSignout() {
        return signout;
    }

    public void setSignout(String signout) {
        this.signout = signout;
    }

    public String getGet_info() {
        return get_info;
    }

    public void setGet_info(String get_info) {
        this.get_info = get_info;
    }

    public String getSet_info() {
        return set_info;
    }

    public void setSet_info(String set_info) {
        this.set_info = set_info;
    }

    public String getModify_password() {
        return modify_password;
    }

    public void setModify_password(String modify_password) {
        this.modify_password = modify_password;
    }

    public String getGet_verify_code() {
        return get_verify_code;
    }

    public void setGet_verify_code(String get_verify_code) {
        this.get_verify_code = get_verify_code;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getBindUserDevice() {
        return bindUserDevice;
    }

    public void setBindUserDevice(String bindUserDevice) {
        this.bindUserDevice = bindUserDevice;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
