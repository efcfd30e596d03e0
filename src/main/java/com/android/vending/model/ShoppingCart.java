/*
 * Read-only view of a purchase cart-info message: formatted price strings plus optional tax and
 * footer messages. The package-private constructor rejects any other message type, and each getter
 * reads one string tag when called.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

public class ShoppingCart
{

    ShoppingCart(ProtoBuf cartInfoBuf)
    {
        // != compares the type objects by identity, so the message must carry the exact
        // PURCHASE_CART_INFO_PROTO instance from ApiDefsMessageTypes.
        if (cartInfoBuf.getType() != ApiDefsMessageTypes.PURCHASE_CART_INFO_PROTO)
        {
            throw new IllegalArgumentException((new StringBuilder()).append("Wrong ProtoBuf type: Exptected PurchaseCartInfoProto, got ").append(cartInfoBuf.getType()).toString());
        } else
        {
            mCartInfoBuf = cartInfoBuf;
            return;
        }
    }

    public String getFooterMessage()
    {
        return mCartInfoBuf.getString(6);
    }

    /**
     * Tags 1 to 4 are item price, tax-inclusive, tax-exclusive and total. All are strings, not
     * numbers.
     */
    public String getItemPrice()
    {
        return mCartInfoBuf.getString(1);
    }

    public String getTaxExclusive()
    {
        return mCartInfoBuf.getString(3);
    }

    public String getTaxInclusive()
    {
        return mCartInfoBuf.getString(2);
    }

    public String getTaxMessage()
    {
        return mCartInfoBuf.getString(5);
    }

    public String getTotal()
    {
        return mCartInfoBuf.getString(4);
    }

    public boolean hasFooterMessage()
    {
        return mCartInfoBuf.has(6);
    }

    public boolean hasTaxMessage()
    {
        return mCartInfoBuf.has(5);
    }

    /**
     * Calls the tax and footer getters even when hasTaxMessage or hasFooterMessage is false,
     * printing whatever getString gives for a missing tag.
     */
    public String toString()
    {
        return (new StringBuilder()).append("[ItemPrice=").append(getItemPrice()).append(", TaxInclusive=").append(getTaxInclusive()).append(", TaxExclusive=").append(getTaxExclusive()).append(", Total=").append(getTotal()).append(", HasTaxMessage=").append(hasTaxMessage()).append(", TaxMessage=").append(getTaxMessage()).append(", HasFooterMessage=").append(hasFooterMessage()).append(", FooterMessage=").append(getFooterMessage()).append("]").toString();
    }

    /**
     * Package-private, so other classes in this package can use the wrapped message directly.
     */
    ProtoBuf mCartInfoBuf;
}
