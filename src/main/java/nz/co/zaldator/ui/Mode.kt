/*
 * Three enum values, with ordinals SignUp 0, SignIn 1, Reset 2.
 */
package nz.co.zaldator.ui

internal enum class Mode { SignUp, SignIn, Reset }
