package com.amazon.inapp.purchasing;

// SKELETON: compile-only, to be written for real
public interface PurchasingObserver {
}
