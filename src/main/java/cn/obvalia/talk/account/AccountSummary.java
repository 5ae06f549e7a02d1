/*
 * Read-only view of an account's balance and counters, with refresh and reload and a listener that
 * Account calls after saving changes.
 */
package cn.obvalia.talk.account;

public interface AccountSummary {

    public double getBalance();

    public int getWaitingCount();

    public int getOrderCount();

    public void refresh();

    public void reload();

    public int getReviewCount();

    public int getLiveCount();

    public void addListener(AccountListener listener);

    public void removeListener(AccountListener listener);

    public interface AccountListener {
        public void onAccountChanged();
    }

}
