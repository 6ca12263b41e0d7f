package com.ralbevex.event;

/**
 * 接收普通单变为预约单的通知
 *
 */
public class SwitchAppointmentOnEvent {
}
