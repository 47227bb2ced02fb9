/*
 * Ways to identify a user, each mapped to the bos_user field that LoginUserService filters on.
 */
package kd.bos.login.thirdauth;

/**
 * 用户属性类型，及其在 bos_user 中的字段
 */
public enum UserProperType {
    UserName("username"), Mobile("phone"), Email("email"), UserId("id");

    private final String property;

    UserProperType(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
