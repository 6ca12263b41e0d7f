package com.ralbevex.event;

/**
 * 接收预约单变为普通单的通知
 *
 */
public class SwitchAppointmentOffEvent {
}
