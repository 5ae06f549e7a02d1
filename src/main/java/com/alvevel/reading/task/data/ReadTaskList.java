/*
 * Loads pages of reading tasks through JsonCache under a fixed key and turns each JSON item into a
 * ReadTask. Book details come from a separate bookinfos array; they are collected into a map keyed
 * by book id and looked up when a task is parsed.
 */
package com.alvevel.reading.task.data;

import cn.obvalia.talk.net.JsonCache;

import com.alvevel.reading.book.model.Book;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadTaskList extends JsonCache {

    /**
     * Maps book id to Book; parseExt fills it and parseTask reads it.
     */
    HashMap<Long, Book> books = new HashMap<>();

    @Override
    protected String getKey() {
        return "/ugc/picturebook/task/uid/list";
    }


    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTask(jsonObject);
    }

    /**
     * Sets the state on every task with a matching id. Observers are notified only when at least
     * one task changed, so an unknown id triggers no update.
     */
    public void updateTaskState(long taskId, ReadTask.TaskState state) {
        int count = items.size();
        boolean modified = false;
        for(int i = 0; i < count; i++) {
            ReadTask readTask = (ReadTask) items.get(i);
            if (taskId == readTask.getTaskId()) {
                readTask.setState(state);
                modified = true;
            }
        }

        if (modified) {
            notifyObservers();
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        super.parseExt(jsonObject);

        JSONArray bookList = jsonObject.optJSONArray("bookinfos");
        if (bookList != null) {
            for (int i = 0, size = bookList.length(); i < size; i++) {
                try {
                    JSONObject bookJson = bookList.getJSONObject(i);
                    Book book = new Book();
                    book.parse(bookJson);

                    books.put(book.getBookId(), book);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad entry stops the loop; books already parsed stay in the map.
                    break;
                }
            }
        }
    }

    protected ReadTask parseTask(JSONObject jsonObject) {
        ReadTask readTask = new ReadTask();
        readTask.parseJson(jsonObject);
        // Gets null if the task's book id had no entry in bookinfos.
        readTask.setBook(books.get(readTask.getBookId()));

        return readTask;
    }
}
