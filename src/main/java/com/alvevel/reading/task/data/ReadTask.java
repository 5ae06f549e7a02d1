/*
 * Holds one reading task parsed from JSON: its ids, a numeric state mapped to the nested TaskState
 * enum, and a Book attached afterwards by the caller. getStateText turns the state into a
 * localized label, and setState lets the owning list change the state in place after a submission.
 */
package com.alvevel.reading.task.data;

import android.content.Context;
import android.content.res.Resources;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources.StringRes;

import com.alvevel.reading.book.model.Book;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadTask {
    private long taskId;
    private long bookId;
    private long productId;
    private Book book;
    private TaskState state;

    public long getTaskId() {
        return taskId;
    }

    public Book getBook() {
        return book;
    }

    /**
     * Maps each state to its own label string; the default branch reuses the waiting-record label.
     */
    public String getStateText(Context context) {
        Resources resources = context.getResources();
        String text = "";
        switch (state) {
            case WaitingRecord:
                text = resources.getString(StringRes.read_task_state_waiting_record);
                break;
            case WaitingReview:
                text = resources.getString(StringRes.read_task_state_waiting_review);
                break;
            case ReviewPass:
                text = resources.getString(StringRes.read_task_state_review_pass);
                break;
            case ReviewFail:
                text = resources.getString(StringRes.read_task_state_review_fail);
                break;
            case Published:
                text = resources.getString(StringRes.read_task_state_published);
                break;
            default:
                text = resources.getString(StringRes.read_task_state_waiting_record);
                break;
        }
        return text;
    }

    public long getProductId() {
        return productId;
    }

    public long getBookId() {
        return bookId;
    }

    public TaskState getState() {
        return state;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    /**
     * Reads the four keys in order. If one is missing or not numeric, the error is only logged, so
     * fields read before it keep their new values and later ones keep their old ones (zero or null
     * on a fresh object).
     */
    public void parseJson(JSONObject jsonObject) {

        try {
            taskId = jsonObject.getLong("taskid");
            bookId = jsonObject.getLong("bookid");
            productId = jsonObject.getLong("productid");
            state = TaskState.fromValue(jsonObject.getInt("state"));

        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
    }

    public enum TaskState {

        WaitingRecord(0), WaitingReview(1), ReviewFail(2), ReviewPass(3), Published(4);

        private int value;
        TaskState(int value) {
            this.value = value;
        }

        /**
         * Checks every constant and returns the one whose value matches, falling back to
         * WaitingRecord for unknown codes: 3 gives ReviewPass, while 7 gives WaitingRecord.
         */
        public static TaskState fromValue(int value) {
            TaskState ret = TaskState.WaitingRecord;
            for (TaskState type : values()) {
                if (type.value == value) {
                    ret = type;
                }
            }

            return ret;
        }
    }
}
