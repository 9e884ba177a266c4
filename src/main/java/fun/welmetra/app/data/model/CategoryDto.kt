/*
 * Names one campaign category by slug, with an optional description.
 */
package `fun`.welmetra.app.data.model

data class CategoryDto(
    val slug: String,
    val name: String,
    val description: String? = null,
)
