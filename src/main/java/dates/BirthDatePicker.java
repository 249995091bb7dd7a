package dates;

/** Register keeps one in a field from BirthDatePickerFactory; nothing calls a member. */
public class BirthDatePicker {
}
