package com.calretec.action.entity;

import java.io.Serializable;

/** The "map" extra BindsAddActivity may be given (nothing sends it): a found device's fields. */
public class FindItem implements Serializable {

    @Override
    public String toString() {
        return "FindItem";
    }
}
