package cn.obvalia.talk.call;

import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.topic.Topic;

/**
 * Contract for a manager that starts a call session, exposes it through getCurrentSession and is told
 * when it closes.
 */
public abstract class BaseCallManager {
    public abstract void init();

    public abstract CallSession startCall(TeacherInfo teacherInfo, ClassOrder classOrder, Topic topic, int callType, boolean bVideoChat, int courseProductId);

    public abstract void onSessionClosed(CallSession session);

    public abstract CallSession getCurrentSession();
}
