/*
 * Holds the result of sign-in verification: a token and the user record.
 */
package `fun`.welmetra.app.data.model

data class AuthVerifyResponse(
    val token: String,
    val user: UserDto
)
