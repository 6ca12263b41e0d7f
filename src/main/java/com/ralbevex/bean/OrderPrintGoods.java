package com.ralbevex.bean;

/**
 * One goods line of a ticket. amount and price are numeric strings.
 */
public class OrderPrintGoods extends Good {
}
