/*
 * Holds a user name and a password as two public string fields, with no checks.
 */
package com.calretec.action.entity;

public class Account {
    public String userName;
    public String password;
}
