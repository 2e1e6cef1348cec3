package com.quarevan.coinmaker;

import java.util.Observable;

class CounterObservable extends Observable
{
    private int count = 0;

    // Returns the current value
    int getCount ()
    {
        return this.count;
    }

    // Update the current count and notify any observers
    void setCount (int i)
    {
        count = i;
        setChanged ();
        notifyObservers();
    }
}
