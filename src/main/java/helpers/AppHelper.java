package helpers;

/** RegisterFemale keeps one in a field from AppHelperFactory; nothing calls a member. */
public class AppHelper {
}
