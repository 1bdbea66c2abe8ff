package app.profile

/** A user's gender as the app distinguishes it. */
enum class Gender {
    MALE,
    FEMALE,
}
