/*
 * Event value; when OfficialClassScheduleTableActivity receives it, it saves the current teacher
 * choice.
 */
package cn.obvalia.talk.ui.appointment;

public enum  AppointmentEvent {
    kScheduleApplySuccess
}
