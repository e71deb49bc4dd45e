/*
 * Stand-in for Realm's model annotations (io.realm.annotations).
 */
package io.realm.annotations

/**
 * Duplicate keys are not refused here, as Realm refuses them.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class PrimaryKey

@Target(AnnotationTarget.CLASS)
annotation class RealmClass
