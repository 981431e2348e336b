package com.peldavik.database.store;

/** The accounting records of a volume, kept in the volume's database. */
public interface AccountingStore {
}
