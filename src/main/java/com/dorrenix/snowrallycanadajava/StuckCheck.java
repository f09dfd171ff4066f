/*
 * Is satisfied while count stays below three minus the squared smallest of first, second and third
 * values, shifted right by ten.
 */
package com.dorrenix.snowrallycanadajava;

import unnamed.Condition;

final class StuckCheck extends Condition
{
    public final boolean isSatisfied()
    {
        int firstValue = first.value;
        int min = Math.min(second.value, Math.min(firstValue, third.value));
        if(count < 3 - (min * min >> 10))
        {
            return true;
        } else
        {
            return false;
        }
    }

}
