/*
 * Kinds of credential: a password or an app token.
 */
package dev.alvevik.alpha

enum class CredentialType {
    PASSWORD,
    APP_TOKEN
}
