/*
 * Builds and drives the course create and edit form: it inflates the header layout and fills it
 * from an existing Course, or from one blank price entry when there is none. It then wires the
 * inputs to the category pickers, the time-length and schedule screens, the class list and the
 * cover-photo selector. The hosting activity passes picker results back through setCategory,
 * setSubCategory, setTimeLength, setSchedule, setPhotos and addClass, and it hears about edits
 * through Listener. uploadCover uploads the first photo, if there is one, then calls submit, which
 * either changes or adds the curriculum. hasChanges combines text comparisons against the original
 * course with the changed flag that price and schedule edits set.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.course.CourseClassListRequest;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.ClassCourseHistoryActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.TextInputView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the form state: categoryId and subCategory are the current picks, classes backs the price
 * adapter, and schedule is the lesson JSON array shown as a count in scheduleInput.
 */
public class CourseCreateView {
    private JSONArray schedule;
    private Course course;
    private int categoryId;
    private CourseSection subCategory;
    private ArrayList<Product> classes;
    private TextView timeUnitView;
    private TextView faqView;

    private Listener listener;

    public interface Listener {

        //编辑内容有变更时回调
        void onDataChanged();

        //课程保存时回调
        //@param course 保存后的 Course 对象
        void onCourseSaved(Course course);

        //当图片点击排序按钮时回调
        void onPhotoSortClick();
    }

    private Activity activity;
    private ArrayList<MediaInfo> photos = new ArrayList<>();
    private View rootView;
    private TextInputView titleInput;
    private TextInputView categoryInput;
    private TextInputView subCategoryInput;
    private EditText descriptionInput;
    //假如课程是已审核的班型，会有添加更多班型的入口
    private Button extendPriceButton;
    private ListView extendPriceListView;

    private ExtendPriceEditAdapter extendPriceAdapter;
    private CourseClassAdapter classAdapter;
    private FrameLayout photoContainer;
    private InnerPhotoAdapter photoSelector;
    private View extendInfoView;
    private View classTitleView;
    private View forClassCourseView;
    private EditText priceInput;
    private TextInputView timeLengthInput;
    private TextInputView scheduleInput;
    private boolean editMode;
    private CourseClassListRequest classList;

    private CourseCreateActivity.CreateType createType;

    /**
     * The order matters: initViews must run first because initListeners uses the found views, and
     * bindActions uses extendPriceAdapter, which initListeners creates.
     */
    public CourseCreateView(Activity activity, Course course, CourseCreateActivity.CreateType createType, boolean editMode) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(AppResources.LayoutResources.view_header_course_create, null);
        rootView.setTag(this);
        this.createType = createType;
        this.course = course;
        this.editMode = editMode;

        // An existing course seeds the category, subcategory, price list and cover photo, which
        // becomes the photo selector's content.
        if (course != null) {
            this.categoryId = course.getCategory();
            this.subCategory = course.getSubCategoryInfo();
            classes = course.getExtPrices();
            if (course.getCover() != null) {
                photos.add(course.getCover());
            }
        } else {
            // A new course gets exactly one blank Product so that index 0 exists for the price
            // watcher, the time-length click and submit.
            classes = new ArrayList<>();
            classes.add(new Product("", 0, 0, 0, 0, createType == CourseCreateActivity.CreateType.kClassCourse ? 0 : 1));
            // -1 marks that no category has been picked yet; validate and the subcategory click
            // both look it up in CourseCategoryManager.
            categoryId = -1;
        }

        initViews();
        initListeners();
        bindActions();
    }

    private void initViews() {
        titleInput = rootView.findViewById(AppResources.IdResources.tiTitle);
        categoryInput = rootView.findViewById(AppResources.IdResources.tiCategory);
        subCategoryInput = rootView.findViewById(AppResources.IdResources.tiSubCategory);
        descriptionInput = rootView.findViewById(AppResources.IdResources.etDescription);
        extendPriceButton = rootView.findViewById(AppResources.IdResources.btnAddExtendPrice);
        extendPriceListView = rootView.findViewById(AppResources.IdResources.lvExtendPrice);
        photoContainer = rootView.findViewById(AppResources.IdResources.vgPhoto);
        // Wraps the same photos list that the constructor seeded with the cover.
        photoSelector = new InnerPhotoAdapter(activity, photos, 1);
        extendInfoView = rootView.findViewById(AppResources.IdResources.vgExtendInfo);
        classTitleView = rootView.findViewById(AppResources.IdResources.vgCourseClassTitle);
        forClassCourseView = rootView.findViewById(AppResources.IdResources.vgForClassCourse);
        priceInput = rootView.findViewById(AppResources.IdResources.etPrice);
        timeUnitView = rootView.findViewById(AppResources.IdResources.tvUnit);
        faqView = rootView.findViewById(AppResources.IdResources.tvFAQ);
        timeLengthInput = rootView.findViewById(AppResources.IdResources.tiTimeLength);
        scheduleInput = rootView.findViewById(AppResources.IdResources.tiTimeSchedule);
    }

    private void initListeners() {
        titleInput.setInputFilters(new InputFilter[]{new MaxLengthInputFilter(40)});
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT);

        categoryInput.setDrawableRight(AppResources.DrawableResources.change_page);
        subCategoryInput.setDrawableRight(AppResources.DrawableResources.change_page);
        categoryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the category picker with request code 1001; the chosen id comes back to
                // the host, which calls setCategory.
                CourseCategorySelectActivity.start(activity, null, 1001);
            }
        });

        subCategoryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A subcategory can only be picked under a known category that has subcategories;
                // before any pick categoryId is -1, and if the manager finds nothing for it the
                // tip toast is shown instead.
                CourseCategory category = CourseCategoryManager.getInstance().getCategory(categoryId);
                if (category == null || category.getSubCategories().isEmpty()) {
                    ToastUtil.showLongToast(AppResources.StringRes.my_course_select_course_category_tip);
                } else {
                    SubCategorySelectActivity.start(activity, 1002, category.getCategoryId());
                }
            }
        });

        refreshPhotos();

        // Limits the price to two decimals. The check only runs once the existing text has a dot.
        // It builds the would-be text by putting the input in place of the replaced range. Example:
        // "12.3" plus "4" gives "12.34", where the dot at 2 is not < 5-3, so the input is kept;
        // "12.34" plus "5" gives "12.345", where 2 < 3, so the input is dropped.
        priceInput.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
                StringBuilder stringBuilder = new StringBuilder(spanned);
                String res = spanned.toString();
                if (res.contains(".")) {
                    stringBuilder.replace(i3, i4, charSequence.subSequence(i, i2).toString());
                    String str = stringBuilder.toString();
                    // 最多保留两位小数
                    if (str.indexOf('.') >= 0 && str.indexOf('.') < str.length() - 3) {
                        charSequence = "";
                    }
                }

                return charSequence;
            }
        }});

        priceInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // In edit mode, a user edit to the price marks the form changed, but the
                // programmatic setText that loads the saved price is skipped once via
                // skipNextPriceChange.
                if (editMode && !skipNextPriceChange) {
                    markChanged();
                    changed = true;
                }

                // The flag is cleared on every change, so only the single change that comes right
                // after it is set is skipped.
                skipNextPriceChange = false;

                if (!TextUtils.isEmpty(charSequence)) {
                    timeUnitView.setText("￥");
                    try {
                        // Converts the yuan text to cents for entry 0, for example "12.34" gives
                        // Math.round(1233.99…) = 1234.
                        extendPriceAdapter.setPrice(Math.round(100 * Float.parseFloat(priceInput.getText().toString())), 0);
                    } catch (NumberFormatException e) {
                        // Incomplete input such as a lone "." has no price yet.
                    }
                } else {
                    // An empty price also clears the "￥" unit label.
                    timeUnitView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        timeLengthInput.setDrawableRight(AppResources.DrawableResources.change_page);
        timeLengthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duration can only be picked while the course has no classes, since addClass and
                // the class loader lock these fields once one exists.
                if (classAdapter.getCount() == 0) {
                    int defaultTimeLength;
                    if (classes.get(0).getDuration() == 0) {
                        // With no stored duration the picker preselects 25, the first of the
                        // offered 25, 40 and 55 choices.
                        defaultTimeLength = 25;
                    } else {
                        // Otherwise the stored duration is divided by 60 for the picker, for
                        // example 2400 becomes 40.
                        defaultTimeLength = classes.get(0).getDuration() / 60;
                    }
                    CourseTimeLengthActivity.start(activity, new int[]{25, 40, 55}, defaultTimeLength, 0, 1000);
                }
            }
        });

        scheduleInput.setDrawableRight(AppResources.DrawableResources.change_page);
        scheduleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (classAdapter.getCount() == 0) {
                    // Passes the current schedule, which may be null, with request code 1005; the
                    // result returns through setSchedule.
                    CourseClassInputActivity.start(activity, schedule, 1005);
                }
            }
        });

        extendPriceAdapter = new ExtendPriceEditAdapter(activity, classes);
        classAdapter = new CourseClassAdapter(activity, null);
        // The class adapter needs the course's lesson duration; a new course gets it only after
        // submit succeeds.
        if (course != null) {
            classAdapter.setLessonType(course.getLessonDuration());
        }

        // Class courses show the FAQ link and the class-course block; other course types show the
        // editable extra-price list.
        if (createType == CourseCreateActivity.CreateType.kClassCourse) {
            faqView.setVisibility(View.VISIBLE);
            forClassCourseView.setVisibility(View.VISIBLE);
            // Only an audited, passed course being edited lists its classes in place of extra
            // prices; this branch dereferences course, so edit mode for a class course needs one.
            if (editMode && course.getStatus() == AuditStatus.kAuditPassed.getValue()) {
                extendInfoView.setVisibility(View.VISIBLE);
                classTitleView.setVisibility(View.VISIBLE);
                extendPriceListView.setAdapter(classAdapter);
                extendPriceButton.setText(activity.getString(AppResources.StringRes.course_create_class_add_class2));

                // Loads the classes of this course under the price id of its first extra price.
                classList = new CourseClassListRequest("/ugc/curriculum/class/list", course.getCourseId(), 0, course.getExtPrices().get(0).getPriceId());
                classList.setFilter(1);
                classList.addResultListener(new PagingLoader.OnResultListener() {
                    @Override
                    public void onResult(boolean succeeded, boolean fromCache, String data) {
                        // Dismisses the dialog shown just before refresh, whatever the result.
                        LoadingDialog.dismiss(activity);
                        if (succeeded) {
                            for (int i = 0; i < classList.getCount(); i++) {
                                classAdapter.addClass(classList.getItem(i));
                            }

                            // Once any class exists, price, duration and schedule are locked: the
                            // price field is disabled and the picker arrows are removed.
                            if (classList.getCount() > 0) {
                                priceInput.setEnabled(false);
                                timeLengthInput.setDrawableRight(0);
                                scheduleInput.setDrawableRight(0);
                                if (listener != null) {
                                    listener.onDataChanged();
                                }
                            }
                        }
                    }
                });
                LoadingDialog.show(activity);
                classList.refresh();
            } else {
                // A class course that is new or not yet passed hides the extra-info area, so no
                // class can be added.
                extendInfoView.setVisibility(View.GONE);
            }
        } else {
            // Non-class courses edit extra price packages in the same list view through
            // extendPriceAdapter.
            extendInfoView.setVisibility(View.VISIBLE);
            faqView.setVisibility(View.GONE);
            forClassCourseView.setVisibility(View.GONE);
            classTitleView.setVisibility(View.GONE);
            extendPriceListView.setAdapter(extendPriceAdapter);
            extendPriceButton.setText(activity.getString(AppResources.StringRes.my_course_btn_add_extend_price));
        }

        // Fills the inputs from the saved course; the stored schedule is kept so that
        // isScheduleChanged can compare against it.
        if (course != null) {
            if (CourseCategoryManager.getInstance().getCategory(course.getCategory()) != null) {
                // The category title is only shown when the manager still knows the course's
                // category id.
                categoryInput.setText(CourseCategoryManager.getInstance().getCategory(course.getCategory()).getTitle());
            }

            if (subCategory != null) {
                String subCategoryName = subCategory.getTitle();
                subCategoryInput.setText(subCategoryName);
            }

            titleInput.setText(course.getTitle());
            descriptionInput.setText(course.getBrief());
            // Set just before setText so the watcher does not count the loaded price as a user
            // edit.
            skipNextPriceChange = true;
            priceInput.setText(FormatUtils.formatCents(course.getPrice()));

            // Shows the stored lesson duration divided by 60 plus the unit text, for example 3300
            // gives "55" and the unit.
            String timeLength = course.getLessonDuration() / 60 + activity.getString(AppResources.StringRes.course_class_time_length_unit);
            timeLengthInput.setText(timeLength);

            String scheduleDes = activity.getString(AppResources.StringRes.course_create_class_schedule_count, course.getLessonDescJsonArray().length());
            scheduleInput.setText(scheduleDes);
            schedule = course.getLessonDescJsonArray();
        }
    }

    /**
     * One-shot guard read and cleared by the price TextWatcher.
     */
    private boolean skipNextPriceChange = false;

    /**
     * Rebuilds the single cover slot from the selector's first view; it is called after a delete
     * and after new photos are set.
     */
    private void refreshPhotos() {
        photoContainer.removeAllViews();
        photoContainer.addView(photoSelector.getView(0, null, null));
    }

    private void bindActions() {
        rootView.findViewById(AppResources.IdResources.tvPhotoSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoSortClick();
                }
            }
        });

        rootView.findViewById(AppResources.IdResources.tvHowTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(activity, "create_lesson", "点击“怎么写简介”？");
                WebViewActivity.open(activity, WebUrlType.kKnowHowToWriteLesson.getUrl());
            }
        });

        rootView.findViewById(AppResources.IdResources.tvHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // History exists only for a saved course, so the tap does nothing while creating.
                if (null != course) {
                    ClassCourseHistoryActivity.start(activity, course.getCourseId());
                }
            }
        });

        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Description edits only notify; they do not set changed, because hasChanges
                // compares the text with the course brief.
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        });

        extendPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createType == CourseCreateActivity.CreateType.kClassCourse) {
                    // Adds a class to the saved course under its first price id and lesson
                    // duration, using request code 1006; for a new course this needs the course
                    // that submit's add path assigns.
                    CreateCourseClassActivity.start(activity, course.getCourseId(), course.getExtPrices().get(0).getPriceId(), course.getLessonDuration(), 1006);
                } else {
                    // The adapter's title count caps the number of price packages, for example a
                    // fourth package is refused when it returns 3.
                    if (extendPriceAdapter.getCount() >= extendPriceAdapter.getTitleCount()) {
                        //当前套餐达到上限
                        ToastUtil.showLongToast(AppResources.StringRes.my_course_add_extend_limit);
                    } else {
                        EventReporter.reportEvent(activity, "create_lesson", "添加新套餐点击");
                        extendPriceAdapter.addItem();
                    }
                }
            }
        });

        extendPriceAdapter.setListener(new ExtendPriceEditAdapter.OnItemsCountChangedListener() {
            @Override
            public void onItemsCountChanged(int counts) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        });

        photoSelector.setListener(new InnerPhotoAdapter.PhotoListener() {
            @Override
            public void onPhotoDeleted() {
                // Redraws the slot so that a deleted cover disappears.
                refreshPhotos();
            }

            @Override
            public void onAddClicked() {
                EventReporter.reportEvent(activity, "create_lesson", "封面上传点击");
            }
        });

        faqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.open(activity, WebUrlType.kClassCourseFAQ.getUrl());
            }
        });
    }

    /**
     * Any tracked edit hides the extra-info area that holds the class list and the add button,
     * then notifies the listener.
     */
    private void markChanged() {
        extendInfoView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * changed is set only by price edits in edit mode; extendChanged is set by duration edits on
     * class courses and is sent with changeCurriculum.
     */
    private boolean changed = false;
    private boolean extendChanged = false;

    /**
     * For a new course any title counts as a change; for a saved one, an empty or different title
     * counts, for example "Math" against a stored "Maths" is a change.
     */
    private boolean isTitleChanged() {
        return (course == null && !TextUtils.isEmpty(titleInput.getText()))
                || (course != null && TextUtils.isEmpty(titleInput.getText()))
                || (course != null && !course.getTitle().equals(titleInput.getText().toString()));
    }

    /**
     * Same rule as the title, applied to the description against the course brief.
     */
    private boolean isDescriptionChanged() {
        return (course == null && !TextUtils.isEmpty(descriptionInput.getText()))
                || (course != null && TextUtils.isEmpty(descriptionInput.getText()))
                || (course != null && !course.getBrief().equals(descriptionInput.getText().toString()));
    }

    /**
     * Applies only to class courses and compares the JSON string forms, so a change that leaves
     * the text unchanged does not count.
     */
    private boolean isScheduleChanged() {
        return createType == CourseCreateActivity.CreateType.kClassCourse
                && ((course == null && schedule != null)
                || (course != null && schedule == null)
                || (course != null && !course.getLessonDescJsonArray().toString().equals(schedule.toString())));
    }

    public View getView() {
        return rootView;
    }

    /**
     * Adds a newly created class to the list; in edit mode it locks the price, duration and
     * schedule just as loading existing classes does.
     */
    public void addClass(CourseClass courseClass) {
        classAdapter.addClass(courseClass);
        if (editMode) {
            priceInput.setEnabled(false);
            timeLengthInput.setDrawableRight(0);
            scheduleInput.setDrawableRight(0);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Appends the picked photos to the selector, redraws the cover slot and reports a change.
     */
    public void setPhotos(ArrayList<MediaInfo> photos) {
        photoSelector.addPhotos(photos);
        refreshPhotos();

        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Forwards the lessons of one class to the class adapter to update that class's time range.
     */
    public void setClasses(ArrayList<LessonRoom> lessonList, long classId) {
        classAdapter.updateTimeRange(lessonList, classId);
    }

    public void setSchedule(JSONArray schedule) {
        // In edit mode a null on either side, or differing JSON text, marks the form changed.
        if (editMode && (this.schedule == null || schedule == null || !this.schedule.toString().equals(schedule.toString()))) {
            markChanged();
        }
        this.schedule = schedule;
        // A null or empty array clears the field; otherwise it shows the lesson count, for example
        // 8 for eight entries.
        if (schedule == null || schedule.length() == 0) {
            scheduleInput.setText("");
        } else {
            String scheduleDes = activity.getString(AppResources.StringRes.course_create_class_schedule_count, schedule.length());
            scheduleInput.setText(scheduleDes);
        }

        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Entry 0 of the price adapter is the main price, and every later entry is sent as an extra
     * price; subCategory must be set, which validate checks.
     */
    public void submit(final JSONArray photo, MediaInfo cover) {
        LoadingDialog.show(activity);
        final Product price = extendPriceAdapter.getItems().get(0);
        JSONArray extPrices = new JSONArray();
        for (int i = 1; i < extendPriceAdapter.getItems().size(); i++) {
            extPrices.put(extendPriceAdapter.getItems().get(i).toJson());
        }

        // A saved course is updated in place; otherwise a new curriculum is created.
        if (course != null) {
            CurriculumApi.changeCurriculum(activity, titleInput.getText(), descriptionInput.getText().toString(), price, photo, cover, extPrices, extendChanged, schedule, categoryId, subCategory.getSectionId(), course.getCourseId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    LoadingDialog.dismiss(activity);
                    if (task.result.succeeded) {
                        // The response's ent.info refreshes the course, and the first user in
                        // ext.users becomes its teacher.
                        course.parse(task.result.json.optJSONObject("ent").optJSONObject("info"));
                        course.setTeacher(new GroupMember().fromJson(task.result.json.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
                        // Pushes the updated course to sync storage and refreshes the call bus
                        // before closing with RESULT_OK.
                        ServiceLocator.getSyncService().updateCourse(course);
                        ServiceLocator.getCallBus().refresh();
                        if (photoSelector != null) {
                            // After a successful save the local picture files held by the selector
                            // are deleted through PhotoUploader.
                            PhotoUploader.deletePictures(photoSelector.getPhotos());
                        }
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        ToastUtil.showLongToast(task.result.getMessage());
                    }
                }
            });
        } else {
            CurriculumApi.addCurriculum(activity, titleInput.getText(), descriptionInput.getText().toString(), price, photo, cover, extPrices, schedule, categoryId, subCategory.getSectionId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    LoadingDialog.dismiss(activity);
                    if (task.result.succeeded) {
                        // After an add the screen stays open: the new course gets its lesson type
                        // and the add-class button is enabled, so classes can be added next.
                        if (course == null) {
                            course = new Course();
                        }
                        course.parse(task.result.json.optJSONObject("ent").optJSONObject("info"));
                        course.setTeacher(new GroupMember().fromJson(task.result.json.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
                        if (photoSelector != null) {
                            PhotoUploader.deletePictures(photoSelector.getPhotos());
                        }
                        classAdapter.setLessonType(course.getLessonDuration());
                        extendPriceButton.setEnabled(true);

                        if (listener != null) {
                            listener.onCourseSaved(course);
                        }
                    } else {
                        ToastUtil.showLongToast(task.result.getMessage());
                    }
                }
            });
        }
    }

    public boolean setCategory(int category) {
        // Returns false when the same category is picked again, so nothing is reset.
        if (categoryId == category) {
            return false;
        }
        this.categoryId = category;

        if (CourseCategoryManager.getInstance().getCategory(category) != null) {
            categoryInput.setText(CourseCategoryManager.getInstance().getCategory(category).getTitle());
        }

        // A new category clears the subcategory, since the old pick belongs to the previous
        // category.
        subCategory = null;
        subCategoryInput.setText("");
        return true;
    }

    public boolean setTimeLength(int timeLength, int index) {
        // The adapter reports whether the duration actually changed; only a real change on a class
        // course in edit mode sets extendChanged.
        boolean res = extendPriceAdapter.setTimeLength(timeLength, index);
        if (res && editMode && createType == CourseCreateActivity.CreateType.kClassCourse) {
            extendChanged = true;
            markChanged();
        }

        // Only entry 0 is mirrored in the duration field, for example 40 shows as "40" plus the
        // unit.
        if (index == 0) {
            timeLengthInput.setText(timeLength + activity.getString(AppResources.StringRes.course_class_time_length_unit));
        }
        return res;
    }

    public boolean setSubCategory(CourseSection subCategory) {
        // Compares by reference, so re-picking the same object returns false and keeps the field
        // as it is.
        if (this.subCategory == subCategory) {
            return false;
        }
        this.subCategory = subCategory;
        subCategoryInput.setText(subCategory.getTitle());
        return true;
    }

    /**
     * With no photo it submits with a null cover; otherwise the first photo is uploaded first and
     * submit receives the uploaded MediaInfo.
     */
    public void uploadCover(final JSONArray photo) {
        if (photoSelector.getPhotos().isEmpty()) {
            submit(photo, null);
        } else {
            PhotoUploader.uploadCover(activity, photoSelector.getPhotos().get(0), new PhotoUploader.UploadCallback() {
                @Override
                public void onUploaded(MediaInfo uploadedMediaInfo) {
                    EventReporter.reportEvent(activity, "create_lesson", "封面上传成功");
                    submit(photo, uploadedMediaInfo);
                }

                @Override
                public void onFailure(String msg) {
                    // On upload failure nothing is submitted; the dialog is dismissed and the
                    // server message is shown.
                    LoadingDialog.dismiss(activity);
                    ToastUtil.showLongToast(msg);
                }
            });
        }
    }

    public boolean hasChanges() {
        // True when the title, description or schedule differs from the course, or when a price
        // edit has set changed.
        return isTitleChanged()
                || isDescriptionChanged()
                || isScheduleChanged()
                || changed;
    }

    public boolean validate() {
        // Checks run in a fixed order and only the first failure is toasted, for example an empty
        // title hides every later problem.
        boolean res = false;
        if (TextUtils.isEmpty(titleInput.getText())) {
            ToastUtil.showLongToast(AppResources.StringRes.my_course_title_empty_prompt);
        } else if (course == null && CourseCategoryManager.getInstance().getCategory(categoryId) == null) {
            ToastUtil.showLongToast(AppResources.StringRes.my_course_select_course_category_tip);
        } else if (subCategory == null) {
            ToastUtil.showLongToast(AppResources.StringRes.my_course_select_course_sub_category_tip);
        } else if (TextUtils.isEmpty(descriptionInput.getText())) {
            ToastUtil.showLongToast(AppResources.StringRes.my_course_desc_empty_prompt);
        } else if (extendPriceAdapter.getItems().isEmpty() || extendPriceAdapter.hasInvalidItem()) {
            if (createType == CourseCreateActivity.CreateType.kClassCourse) {
                ToastUtil.showLongToast(AppResources.StringRes.course_create_price_and_duration_tip);
            } else {
                ToastUtil.showLongToast(AppResources.StringRes.my_course_select_course_price_and_duration_tip);
            }
        } else if (createType == CourseCreateActivity.CreateType.kClassCourse && (schedule == null || schedule.length() == 0)) {
            ToastUtil.showLongToast(activity.getString(AppResources.StringRes.course_create_class_schedule_prompt));
        } else if (photoSelector.getPhotos().isEmpty()) {
            ToastUtil.showLongToast(AppResources.StringRes.direct_broadcasting_input_cover_toast);
        } else {
            res = true;
        }

        return res;
    }
}
