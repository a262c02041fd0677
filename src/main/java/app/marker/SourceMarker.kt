/*
 * Class-only marker that may repeat and is discarded after compilation.
 */
package app.marker

@Repeatable
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class SourceMarker
