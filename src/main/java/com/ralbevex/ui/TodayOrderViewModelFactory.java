/*
 * Builds TodayOrderViewModel through its package-private constructor, passing the order repository
 * given to this factory.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.OrderRepository;

public class TodayOrderViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final OrderRepository orderRepository;

    public TodayOrderViewModelFactory(OrderRepository orderRepository) {
        this.orderRepository = orderRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Returns a TodayOrderViewModel whatever modelClass names, so the cast holds only for that
        // class.
        return (T) new TodayOrderViewModel(orderRepository);
    }
}
