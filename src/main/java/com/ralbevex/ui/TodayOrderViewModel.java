/*
 * Gives the UI the order repository's appointment order count; each getter call asks the
 * repository again.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.ralbevex.bean.AppointmentOrderCount;
import com.ralbevex.repository.OrderRepository;

public class TodayOrderViewModel extends ViewModel {
    private OrderRepository orderRepository;

    TodayOrderViewModel(OrderRepository orderRepository) {
        this.orderRepository = orderRepository;
    }

    public LiveData<AppointmentOrderCount> getAppointmentOrderCount() {
        return orderRepository.getAppointmentOrderCount();
    }
}
