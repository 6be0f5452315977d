/*
 * Behaves as AdmobAdapter but reports itself under the name admobecpm.
 */
package com.admixer;

public class AdmobECpmAdapter extends AdmobAdapter
{
    @Override
    public String getAdapterName()
    {
        return "admobecpm";
    }
}
