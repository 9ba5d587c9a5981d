/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * A user name in an NDS tree, with its password.
 */
public class NDSCredentials extends PasswordBasedToken {
    private String name;
    private String tree;

    public NDSCredentials(String name, String tree, String password) {
        super(password);
        this.name = name;
        this.tree = tree;
    }

    public String getName() {
        return name;
    }

    public String getTree() {
        return tree;
    }

    public AccountIdentity getAccountIdentity() {
        return new AccountIdentity(name, tree, "NDS");
    }

    public String getUserIdentity() {
        return name;
    }
}
