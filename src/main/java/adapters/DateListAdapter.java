package adapters;

/**
 * The type of the unused "adapter" field of the home, likes, match and search fragments; they
 * show their lists with app.profiles.ProfileAdapter and call nothing on this class.
 */
public class DateListAdapter {
}
