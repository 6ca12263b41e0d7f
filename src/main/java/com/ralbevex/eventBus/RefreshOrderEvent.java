package com.ralbevex.eventBus;

/**
 * Eventbus刷新订单列表事件
 */

public class RefreshOrderEvent {
}
