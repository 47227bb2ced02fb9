/*
 * Immutable language entry for the login page: its name and whether it is the configured default,
 * as built by LoginUtils.getAllLanguagesByAccount.
 */
package kd.bos.login.model;

public class Language {

    private final String name;
    private final boolean isDefault;

    public Language(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
