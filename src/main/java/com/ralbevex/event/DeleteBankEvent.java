package com.ralbevex.event;

/**
 * Posted when the bank account with this id has been deleted.
 */
public class DeleteBankEvent {
    private final String id;

    public DeleteBankEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
