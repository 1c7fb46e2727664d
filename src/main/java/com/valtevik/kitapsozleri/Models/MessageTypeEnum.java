/*
 * Message types with the int codes they map to; toMessageTypeEnum turns a stored code back into a
 * type.
 */
package com.valtevik.kitapsozleri.Models;

public enum MessageTypeEnum
{
    TEXT(0), IMAGE(1), DATE(2), QUOTE(3), NONE(101);

    int value;

    MessageTypeEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Compares the argument with each constant's code; any unmatched code, such as 7, returns
     * NONE, and so does 101.
     */
    public static MessageTypeEnum toMessageTypeEnum(int checking)
    {
        if(checking == MessageTypeEnum.TEXT.getValue())
            return MessageTypeEnum.TEXT;
        else if(checking == MessageTypeEnum.IMAGE.getValue())
            return MessageTypeEnum.IMAGE;
        else if(checking == MessageTypeEnum.DATE.getValue())
            return MessageTypeEnum.DATE;
        else if(checking == MessageTypeEnum.QUOTE.getValue())
            return MessageTypeEnum.QUOTE;
        else
            return MessageTypeEnum.NONE;
    }

}
