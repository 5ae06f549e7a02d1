/*
 * Loads the collect list with the owner request's fields and course parsing; removeCollect deletes
 * the item at a list position and notifies observers.
 */
package cn.obvalia.talk.curriculum.query;

public class CollectListRequest extends CurriculumOwnerRequest {

    public CollectListRequest(long userid) {
        super(userid);
    }

    @Override
    public String getKey() {
        return "/ugc/curriculum/collectlist";
    }

    public void removeCollect(int position) {
        items.remove(position);
        notifyObservers();
    }
}
