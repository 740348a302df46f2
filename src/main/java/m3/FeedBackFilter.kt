package m3

/** Which reviews the reviews screen lists: everyone's published ones, or the client's own. */
enum class FeedBackFilter { FEEDBACK_ALL, FEEDBACK_USER }
