/*
 * Makes sure this device is registered with the purchase service and fetches its purchases on a
 * background thread, while a progress dialog is shown. Back on the UI thread it turns the
 * purchases into the premium and ind_program preferences and into local subscription records. It
 * then dismisses the dialog and opens Dashboard.
 */
package com.soldaria.yogacom.pro.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.soldaria.yogacom.pro.Dashboard;
import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.billing.Products;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VerifyPurchasesTask extends AsyncTask<Long, Void, List<Purchase>> {

    private ProgressDialog dialog;
    private PurchaseManager manager;
    private Context mContext;

    private DBHelper dbHelper ;

    public VerifyPurchasesTask(Context context) {
        mContext = context;
        manager = PurchaseManager.getInstance(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.LOADING_));
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected List<Purchase> doInBackground(Long ... values) {
        if(!manager.isDeviceExists()) {
            manager.regDevice();
        }
        List<Purchase> purchases = manager.getProducts();
        return purchases;
    }

    @Override
    protected void onPostExecute(List<Purchase> result) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // Sums the days left, from getDaysLeft, across every one-month and twelve-month product,
        // so two active subscriptions add up. The total is passed to verifyPurchase.
        int monthLeft = 0;
        for(Purchase purchase : result) {
            if(purchase.getProductId().equals(Products.ONE_MONTH_PURCHASE.getValue())) {
                monthLeft += getDaysLeft(purchase.getTimestamp(), 1);
            } else if(purchase.getProductId().equals(Products.TWELVE_MONTHS_PURCHASE.getValue())) {
                monthLeft += getDaysLeft(purchase.getTimestamp(), 12);
            } else if(purchase.getProductId().equals(Products.INDIVIDUAL_PROGRAM.getValue())) {
                editor.putBoolean("ind_program", true);
            }
        }

        dbHelper = DBHelper.getInstance(mContext);

        // Purchases are replayed into the database only when no local subscription exists. Their
        // second-based timestamps are scaled to milliseconds here.
        if(!dbHelper.isSubscriptionExists()) {
            for(Purchase purchase : result) {
                if(purchase.getProductId().equals(Products.ONE_MONTH_PURCHASE.getValue())) {
                    dbHelper.revertSubscription(purchase.getTimestamp() * 1000, 1);
                } else if(purchase.getProductId().equals(Products.TWELVE_MONTHS_PURCHASE.getValue())) {
                    dbHelper.revertSubscription(purchase.getTimestamp() * 1000, 12);
                } else if(purchase.getProductId().equals(Products.INDIVIDUAL_PROGRAM.getValue())) {
                    editor.putBoolean("ind_program", true);
                }
            }
        }



        // Committed before the check below, which reads premium back from the same default
        // preferences.
        editor.putBoolean("premium", verifyPurchase(monthLeft));
        editor.commit();
        // With no purchases at all and premium false, the database is asked to verify premium
        // locally. dbHelper was assigned above, so it is non-null here.
        if(result.size() == 0) {
            if(!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("premium", false)) {
                dbHelper.verifyPremium();
            }
        }
        dialog.dismiss();
        mContext.startActivity(new Intent(mContext, Dashboard.class));
    }

    /**
     * Returns false for zero. For a positive count the calendar is moved that many months past the
     * current time, which puts it ahead of the second current time, so the result is true.
     */
    private boolean verifyPurchase(int monthLeft) {
        boolean premium = false;
        if(monthLeft > 0) {
            Calendar monthsLeft = Calendar.getInstance();
            monthsLeft.add(Calendar.MONTH, monthLeft);
            Calendar now = Calendar.getInstance();
            if(now.after(monthsLeft)) {
                dbHelper = DBHelper.getInstance(mContext);
                dbHelper.deletePremium();
            } else {
                premium = true;
            }
        }
        return premium;
    }

    /**
     * Adds the given months to the purchase time (seconds scaled to milliseconds). It returns the
     * whole days until that end, rounded down, or 0 once the end has passed. For example, a
     * one-month purchase made 10 days ago in a 30-day month ends 20 days from now, giving 20.
     */
    private int getDaysLeft(long timestamp, int months) {
        int result = 0;

        Calendar today = Calendar.getInstance();
        Calendar calcCalendar = Calendar.getInstance();
        Date calcDate = new Date(timestamp * 1000);
        calcCalendar.setTime(calcDate);
        calcCalendar.add(Calendar.MONTH, months);

        long now = today.getTimeInMillis();
        long calDate = calcCalendar.getTimeInMillis();

        long daysLeft = calDate - now;
        if(daysLeft > 0) {
            result = (int) (daysLeft / 86400000L);
        }
        return result;
    }
}
