/*
 * Three message restriction levels with fixed int codes 0, 1 and 2, read through getValue.
 */
package com.valtevik.kitapsozleri.Models;

public enum MessageRestrictionEnum
{
    EVERYONE(0), ONYFOLLOWED(1), NOONE(2);

    int value;

    MessageRestrictionEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
