/*
 * Empty common supertype extended by the base response envelopes; it declares no fields or
 * methods.
 */
package com.calretec.action.entity.base;

public class BaseEntity {
}
