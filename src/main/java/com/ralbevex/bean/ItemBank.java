package com.ralbevex.bean;

/**
 * A bank name entry (marketid, ename). It extends Market, because the picked entry is read back as
 * a Market.
 */
public class ItemBank extends Market {
}
