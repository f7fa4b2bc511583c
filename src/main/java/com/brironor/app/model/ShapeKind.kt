/*
 * The kinds of geometric shape: line, arrow, rectangle, oval and triangle.
 */
package com.brironor.app.model

enum class ShapeKind { LINE, ARROW, RECT, OVAL, TRIANGLE }
