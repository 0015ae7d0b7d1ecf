/*
 * Contract for objects that report an integer result type code.
 */
package com.daltedex.andes.model.entity;

public interface IResultType {

    int getType();
}
