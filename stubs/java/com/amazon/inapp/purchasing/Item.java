package com.amazon.inapp.purchasing;

// SKELETON: compile-only, to be written for real
public class Item {
}
