package cn.obvalia.talk.ui.note;

/**
 * 笔记事件
 */
public enum NoteEvent {
    kDeleteNote,       // 删除笔记
    /**
     * Sent after an existing draft is rewritten. Adding or deleting a draft sends
     * kDraftCountChanged instead.
     */
    kUpdateDraft,           //更新草稿
    kDraftCountChanged, // 草稿数量改变
}
