/*
 * Base for list data: a count, items by position, and a set of observers that notifyObservers
 * calls whenever the contents change; an observer added twice is held once.
 */
package cn.cydevex.b.paging;

import java.util.HashSet;

public abstract class DataSource<T> {

    private final HashSet<Observer> observers = new HashSet<Observer>();

    public interface Observer {

        void onDataChanged();
    }

    public abstract int getCount();

    public abstract T getItem(int position);

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObservers() {
        for (Observer observer : observers) {
            observer.onDataChanged();
        }
    }
}
