/*
 * Renders a NoteDocument through a scale-and-offset viewport and turns touch, stylus and hover
 * input into edits of that document. Each ACTION_DOWN picks a Gesture from controller.tool,
 * ACTION_MOVE extends that gesture, and ACTION_UP or ACTION_CANCEL commits it; a second finger
 * switches to pinch-zoom. Screen and world coordinates are linked by scale, offsetX and offsetY,
 * with screen = offset + scale * world. Every committed edit first calls pushUndo to snapshot the
 * prior state, then changes the document, then calls onMutation to drop cached paths, clear the
 * selection, redraw and notify listeners. Drawing happens in world space under the viewport
 * transform, with hover and laser overlays added afterwards in screen space.
 */
package com.brironor.app.canvas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.CanvasController
import com.brironor.app.model.IconItem
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.StrokePoint
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.TableItem
import com.brironor.app.model.TextItem
import com.brironor.app.model.Tool
import com.brironor.app.model.VectorStroke
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Infinite canvas: vector strokes, erasing, lasso selection/drag, pinch-zoom,
 * undo/redo, background templates.
 */
class InfiniteCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * The model that every draw and edit reads and writes. Assigning a new one does not clear
     * pathCache, the selection or the undo stacks by itself; invalidateExternal clears only the
     * cache.
     */
    var document: NoteDocument = NoteDocument()
    /**
     * Read fresh at each event and each frame for the tool, colours, widths, eraser size, shape
     * kind, table size, the finger-drawing flag and the presentation laser position. Nothing from
     * it is cached here.
     */
    var controller: CanvasController = CanvasController()

    /**
     * Fired after content changes: each committed edit through onMutation, every move of a
     * selection drag, each eraser pass that changed something, and invalidateExternal.
     */
    var onDirty: (() -> Unit)? = null

    /** Called when history availability changes so the toolbar can enable/disable undo+redo. */
    var onHistoryChanged: ((canUndo: Boolean, canRedo: Boolean) -> Unit)? = null

    /** When true, the viewport is kept within the page bounds. */
    var boundedToPage: Boolean = false
    /**
     * These four callbacks fire on ACTION_DOWN for the TEXT, ICON, FORMULA and GRAPH tools, with
     * world coordinates. The view inserts nothing itself; the host may call addTextItem or
     * addIconItem with those coordinates. These tools leave gesture at NONE, so the moves that
     * follow do nothing.
     */
    var onTextRequested: ((x: Float, y: Float) -> Unit)? = null
    var onIconRequested: ((x: Float, y: Float) -> Unit)? = null
    var onFormulaRequested: ((x: Float, y: Float) -> Unit)? = null
    var onGraphRequested: ((x: Float, y: Float) -> Unit)? = null

    /** Lets the hosting screen detect double-tap gestures on the canvas and act on them. */
    var onDoubleTapTool: (() -> Unit)? = null
    /**
     * Wall-clock time of the last ACTION_DOWN. The next down compares against it to detect a
     * double tap within 300 ms.
     */
    private var lastSingleTap = 0L

    /** Live stroke being drawn, in doc coordinates, plus the raw points for instant screen-space tracking. */
    private var activeStroke: VectorStroke? = null
    /**
     * Cleared and seeded with the first point in startStroke, then passed as the active stroke's
     * point list. startPinch also clears it when a pinch interrupts drawing.
     */
    private val activeRawPoints = mutableListOf<StrokePoint>()
    // Only the newly-added segment is redrawn, at this previous/current pair (screen space).
    private var lastStrokeScreenX = 0f
    /**
     * Seeded with the down position in startStroke. After that it holds the screen position of the
     * last accepted point, so extendStroke can invalidate only the box between consecutive points.
     */
    private var lastStrokeScreenY = 0f

    /** Active eraser trail, doc coords. */
    private val eraserSamples = mutableListOf<FloatArray>()

    /** Lasso polygon, doc coords. */
    private val lassoPoints = mutableListOf<FloatArray>()
    /** Selected item ids. */
    private val selection = HashSet<Long>()
    /** Drag-selection anchor, world coords. */
    private var dragLastWorldX = 0f
    /**
     * Together with dragLastWorldY, this is the world point the previous drag move ended at. Each
     * move shifts the selection by the difference from it.
     */
    private var dragLastWorldY = 0f
    /**
     * Stays false until the first move of a selection drag. It ensures the drag takes exactly one
     * undo snapshot. On lift, a drag that never moved counts as a tap and clears the selection.
     */
    private var dragSelectionMoved = false

    /** Cached stroke paths, by stroke id. */
    private val pathCache = HashMap<Long, Pair<Int, Path>>()
    /**
     * Shared by every overlay draw method, each of which sets style and colour before drawing.
     * Properties a method does not set, such as strokeCap or alpha, carry over from whichever call
     * last set them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Undo / redo (whole-document snapshots)
    private data class DocState(
        val strokes: List<VectorStroke>,
        val texts: List<TextItem>,
        val tables: List<TableItem>,
        val icons: List<IconItem>,
        val backgroundColor: Int,
        val template: BackgroundTemplate,
        val templateColor: Int,
        val templateScale: Float,
        val bgPath: String?,
        val bgWidth: Float,
        val bgHeight: Float,
        val bgOffX: Float,
        val bgOffY: Float
    )
    /**
     * Holds snapshots taken before each edit, oldest first. pushUndo caps it at 30 entries by
     * dropping the oldest.
     */
    private val undoStack = ArrayDeque<DocState>()
    /**
     * Filled only by undo. Any new pushUndo empties it, so making a fresh edit after an undo
     * discards the redo path.
     */
    private val redoStack = ArrayDeque<DocState>()

    /**
     * True while the stylus primary button (0x20) or secondary button (0x02) is held.
     * Used to temporarily turn PEN/HIGHLIGHTER into the eraser without changing the
     * current drawing tool.
     */
    private fun isStylusButtonPressed(e: MotionEvent): Boolean {
        // Either stylus button bit in buttonState counts as pressed. The ACTION_DOWN handler uses
        // this only for PEN and HIGHLIGHTER.
        val bs = e.buttonState
        return (bs and MotionEvent.BUTTON_STYLUS_PRIMARY) != 0 || (bs and MotionEvent.BUTTON_SECONDARY) != 0
    }

    /** Starts an eraser gesture at the given world point. */
    private fun startEraseGesture(w: FloatArray, event: MotionEvent) {
        // Matches the Tool.ERASER setup in ACTION_DOWN. The snapshot is taken once, before any
        // erasing, so undo restores the whole erase gesture as one step, even if nothing ends up
        // erased.
        gesture = Gesture.ERASE
        pushUndo()
        eraserSamples.clear()
        eraserSamples.add(floatArrayOf(w[0], w[1]))
        lastEraserScreenX = event.x
        lastEraserScreenY = event.y
    }

    /**
     * Physical pixels per dp. resetViewport and zoom100 use it as the scale at which one document
     * unit equals one dp.
     */
    private val density = resources.displayMetrics.density

    /**
     * Builds a DocState from the document's deepCopy methods for the stroke, text, table and icon
     * lists. The background colour, template settings and background image path, size and offset
     * are copied as plain values.
     */
    private fun capture(): DocState {
        val d = document
        return DocState(
            d.deepCopyStrokes(),
            d.deepCopyText(),
            d.deepCopyTables(),
            d.deepCopyIcons(),
            d.backgroundColor, d.template, d.templateColor, d.templateScale,
            d.backgroundImagePath, d.backgroundImageWidth, d.backgroundImageHeight,
            d.backgroundImageOffsetX, d.backgroundImageOffsetY
        )
    }

    /**
     * Clears each of the four lists and refills it with copy() of every snapshot item, not the
     * snapshot objects themselves. The snapshot can therefore be restored again later. It sets the
     * background fields back as well. Callers must follow with onMutation so that cached paths
     * built from the old strokes are dropped.
     */
    private fun restore(s: DocState) {
        val d = document
        d.strokes.clear(); d.strokes.addAll(s.strokes.map { it.copy() })
        d.textItems.clear(); d.textItems.addAll(s.texts.map { it.copy() })
        d.tableItems.clear(); d.tableItems.addAll(s.tables.map { it.copy() })
        d.iconItems.clear(); d.iconItems.addAll(s.icons.map { it.copy() })
        d.backgroundColor = s.backgroundColor
        d.template = s.template
        d.templateColor = s.templateColor
        d.templateScale = s.templateScale
        d.backgroundImagePath = s.bgPath
        d.backgroundImageWidth = s.bgWidth
        d.backgroundImageHeight = s.bgHeight
        d.backgroundImageOffsetX = s.bgOffX
        d.backgroundImageOffsetY = s.bgOffY
    }

    /**
     * Call immediately before changing the document so the snapshot holds the state prior to the
     * change. With 30 snapshots already stored, the 31st push removes the oldest, so the count
     * stays at 30. It also empties redo and pushes the new availability to the toolbar.
     */
    private fun pushUndo() {
        undoStack.addLast(capture())
        if (undoStack.size > 30) undoStack.removeFirst()
        redoStack.clear()
        notifyHistory()
    }

    /**
     * Saves the current state onto redo, restores the newest undo snapshot, then lets onMutation
     * clear the caches and selection and report history. Returns false without touching anything
     * when there is nothing to undo.
     */
    fun undo(): Boolean {
        if (undoStack.isEmpty()) return false
        redoStack.addLast(capture())
        restore(undoStack.removeLast())
        onMutation()
        return true
    }

    /**
     * Mirror of undo: the current state goes onto the undo stack and the newest redo snapshot is
     * restored.
     */
    fun redo(): Boolean {
        if (redoStack.isEmpty()) return false
        undoStack.addLast(capture())
        restore(redoStack.removeLast())
        onMutation()
        return true
    }

    fun canUndo() = undoStack.isNotEmpty()
    fun canRedo() = redoStack.isNotEmpty()

    /** Snapshots the current document before a change made outside the canvas. */
    fun captureUndoForExternalChange() {
        // The host should call this before editing the document directly, then call
        // invalidateExternal afterwards. Like every pushUndo, it empties the redo stack.
        pushUndo()
    }

    /**
     * Refreshes after an external change to the document: drops cached paths, redraws
     * and reports dirty. Does NOT push an undo snapshot — caller controls that.
     */
    fun invalidateExternal() {
        // Cached paths are keyed by stroke id, so stale entries would keep drawing old geometry
        // for strokes that were edited from outside.
        pathCache.clear()
        invalidate()
        onDirty?.invoke()
    }

    /**
     * Common tail of every committed edit, undo and redo. The selection is cleared so it cannot
     * keep ids of items that were removed or replaced.
     */
    private fun onMutation() {
        pathCache.clear()
        selection.clear()
        invalidate()
        onDirty?.invoke()
        notifyHistory()
    }

    /**
     * Reports whether each stack currently has snapshots, so the toolbar can enable or disable the
     * undo and redo buttons.
     */
    private fun notifyHistory() = onHistoryChanged?.invoke(!undoStack.isEmpty(), !redoStack.isEmpty())

    init {
        // Clickable and focusable so the view takes part in input dispatch. The hardware layer is
        // requested for the whole view.
        isClickable = true
        isFocusable = true
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    // region viewport transform
    private var scale = 1f
    /**
     * Together with offsetY, this is the screen position of world origin (0, 0), in pixels.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Ensures the first non-zero size chooses the initial viewport once. Later size changes keep
     * the user's current pan and zoom.
     */
    private var viewportInitialized = false

    /**
     * Inverse of the draw transform. Example: with offsetX 100 and scale 2, screen x 300 maps to
     * world x 100.
     */
    private fun screenToWorld(sx: Float, sy: Float) =
        floatArrayOf((sx - offsetX) / scale, (sy - offsetY) / scale)
    // endregion

    // region interaction state
    private var gesture = Gesture.NONE
    /**
     * Only one gesture is active at a time. It is set on ACTION_DOWN, or on a second finger for
     * PINCH, and reset to NONE on ACTION_UP or ACTION_CANCEL.
     */
    private enum class Gesture { NONE, STROKE, ERASE, PAN, PINCH, LASSO, DRAG_SELECT, SHAPE, TABLE }
    private var downScreenX = 0f
    private var downScreenY = 0f
    /**
     * Becomes true once the pointer has moved more than 8 px from the down point. It is read at
     * the next ACTION_DOWN, before being reset, to reject a drag followed by a tap as a double
     * tap.
     */
    private var movedSinceDown = false
    /**
     * Updated on every stylus down and every stylus move of a stroke. A finger down within 300 ms
     * of it is ignored as a palm.
     */
    private var lastStylusTime = 0L

    /** Two-finger double-tap detection for zooming to 100%. */
    private var lastTwoFingerTap = 0L
    /**
     * Finger distance when the pinch started, floored at 1 so doPinch never divides by zero.
     */
    private var pinchDist = 1f
    /**
     * Scale at pinch start. doPinch multiplies it by the distance ratio instead of compounding
     * small changes on each move.
     */
    private var scaleStart = 1f
    // endregion

    var showHoverCursor: Boolean = true
    /**
     * hoverX and hoverY are the current hover position in screen pixels, with -1 meaning no hover.
     * drawHoverCursor skips drawing in that case.
     */
    private var hoverX = -1f
    private var hoverY = -1f
    /**
     * The previous hover position, needed so the old cursor area can be invalidated along with the
     * new one.
     */
    private var lastHoverX = -1f
    private var lastHoverY = -1f

    // Last eraser position in screen space, for the eraser cursor.
    private var lastEraserScreenX = -1f
    /**
     * Together with lastEraserScreenX, this is the last eraser position in screen pixels. A value
     * of -1 hides the eraser cursor; it is reset when an erase gesture ends.
     */
    private var lastEraserScreenY = -1f

    /**
     * Handles hover from a stylus or mouse. It invalidates only the box spanning the old and new
     * cursor positions rather than the whole view, and returns true so the hover event is
     * consumed.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE -> {
                val nx = event.x; val ny = event.y
                if (showHoverCursor && lastHoverX >= 0) {
                    invalidateHoverRegion(lastHoverX, lastHoverY, nx, ny)
                }
                hoverX = nx; hoverY = ny
                lastHoverX = nx; lastHoverY = ny
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                if (showHoverCursor && lastHoverX >= 0) {
                    // Invalidate the last cursor tile so it clears
                    invalidateHoverRegion(lastHoverX, lastHoverY, lastHoverX, lastHoverY)
                }
                hoverX = -1f; hoverY = -1f
                lastHoverX = -1f; lastHoverY = -1f
                // A full redraw is also requested on exit, so no part of the cursor is left on
                // screen.
                invalidate() // full-frame clear
                return true
            }
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * The padding is the hover circle radius from drawHoverCursor plus 4 px for its outline.
     * Example: penWidth 4 at scale 2 gives 4 / 2 * 2 = 4, which stays 4 after the minimum, plus 4
     * makes 8 px around both points.
     */
    private fun invalidateHoverRegion(x0: Float, y0: Float, x1: Float, y1: Float) {
        val width = if (controller.tool == Tool.HIGHLIGHTER) controller.highlighterWidth else controller.penWidth
        val r = (width / 2f * scale).coerceAtLeast(4f) + 4f
        val left = (minOf(x0, x1) - r).toInt()
        val top = (minOf(y0, y1) - r).toInt()
        val right = (maxOf(x0, x1) + r).toInt()
        val bottom = (maxOf(y0, y1) + r).toInt()
        invalidate(left, top, right, bottom)
    }

    // region navigation API
    fun zoomIn() = zoomAroundCenter(1.25f)
    /**
     * Zooming in by 1.25 and out by 0.8 cancel each other, so one of each returns to the same
     * scale unless the 0.1..8 clamp cut one of them short.
     */
    fun zoomOut() = zoomAroundCenter(0.8f)
    /**
     * Picks the factor that makes the new scale equal density. Example: density 2.5 at scale 5
     * gives a factor of 0.5, landing on 2.5.
     */
    fun zoom100() = zoomAroundCenter(density / scale) // 1 document unit == 1 dp

    /**
     * Keeps the world point under the view centre fixed. Example: with a 1000 px wide view,
     * offsetX 0 and scale 1, centre x 500 is world 500. Zooming by 1.25 gives scale 1.25 and
     * offsetX 500 - 625 = -125, so world 500 still sits at 500. The bounded-viewport clamp is
     * applied afterwards.
     */
    private fun zoomAroundCenter(factor: Float) {
        val ns = (scale * factor).coerceIn(0.1f, 8f)
        val cx = width / 2f
        val cy = height / 2f
        val wx = (cx - offsetX) / scale
        val wy = (cy - offsetY) / scale
        scale = ns
        offsetX = cx - scale * wx
        offsetY = cy - scale * wy
        applyBoundedViewport()
        invalidate()
    }

    /**
     * When bounding is on and a background image with positive width is set, the image rectangle
     * is the page. Otherwise the content bounds from DocumentRenderer are used. Callers treat a
     * null result as having no bounds.
     */
    private fun pageBounds(): RectF? {
        val d = document
        if (boundedToPage && d.backgroundImagePath != null && d.backgroundImageWidth > 0f) {
            return RectF(
                d.backgroundImageOffsetX, d.backgroundImageOffsetY,
                d.backgroundImageOffsetX + d.backgroundImageWidth,
                d.backgroundImageOffsetY + d.backgroundImageHeight
            )
        }
        return DocumentRenderer.contentBounds(d, 0f)
    }

    /**
     * Does nothing unless boundedToPage is set and the bounds are at least 1 unit on each side.
     * The scale is first raised to at least the whole-page fit. Then, on each axis, a page smaller
     * than the view is centred, and a larger one is clamped so no page edge comes inside the view.
     * Example: view 1000 px, page 0..2000, scale 1 allows offsetX from -1000 to 0.
     */
    private fun applyBoundedViewport() {
        if (!boundedToPage) return
        val b = pageBounds() ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f || b.width() < 1f || b.height() < 1f) return
        val fit = min(vw / b.width(), vh / b.height())
        scale = scale.coerceAtLeast(fit)
        val viewW = vw / scale
        val viewH = vh / scale
        offsetX = if (viewW >= b.width()) (vw - b.width() * scale) / 2f - b.left * scale
        else offsetX.coerceIn(vw - b.right * scale, -b.left * scale)
        offsetY = if (viewH >= b.height()) (vh - b.height() * scale) / 2f - b.top * scale
        else offsetY.coerceIn(vh - b.bottom * scale, -b.top * scale)
    }

    /** Fits the page bounds into the view, or all content when there are none. */
    fun fitToPage() {
        // Uses the page bounds without the 0.1..8 clamp that the zoom methods apply. When there
        // are no bounds it falls back to fitContent. Width and height are floored at 1 only for
        // the scale division.
        val b = pageBounds() ?: run { fitContent(); return }
        val vw = max(1f, width.toFloat())
        val vh = max(1f, height.toFloat())
        scale = min(vw / b.width(), vh / b.height())
        offsetX = (width - b.width() * scale) / 2f - b.left * scale
        offsetY = (height - b.height() * scale) / 2f - b.top * scale
        invalidate()
    }

    /** Fit all content comfortably into view (keeps a margin). */
    fun fitContent() {
        // Asks the renderer for bounds with 40f, where the other callers pass 0f. It then leaves
        // 48 px of screen margin on every side and clamps the scale to 0.05..4. Example: content
        // 2000 units wide in a 1096 px view gives 1000 / 2000 = 0.5, and the content is centred.
        // With no content it resets instead.
        val b = DocumentRenderer.contentBounds(document, 40f) ?: run { resetViewport(); return }
        val margin = 48f
        val vw = max(1f, width - 2 * margin)
        val vh = max(1f, height - 2 * margin)
        val s = min(vw / max(1f, b.width()), vh / max(1f, b.height())).coerceIn(0.05f, 4f)
        scale = s
        offsetX = (width - b.width() * s) / 2f - b.left * s
        offsetY = (height - b.height() * s) / 2f - b.top * s
        invalidate()
    }

    /**
     * Puts world origin at the view centre, at 1 document unit per dp.
     */
    fun resetViewport() {
        scale = density
        offsetX = width / 2f
        offsetY = height / 2f
        invalidate()
    }
    // endregion

    // region actions
    fun clearSelection() {
        // Redraws only when the selection actually changed.
        if (selection.isNotEmpty()) {
            selection.clear(); invalidate()
        }
    }

    /**
     * Removes every selected id from all four item lists, after snapshotting the prior state for
     * undo.
     */
    fun deleteSelection() {
        if (selection.isEmpty()) return
        pushUndo()
        document.strokes.removeAll { it.id in selection }
        document.textItems.removeAll { it.id in selection }
        document.tableItems.removeAll { it.id in selection }
        document.iconItems.removeAll { it.id in selection }
        selection.clear()
        onMutation()
    }

    fun addTextItem(x: Float, y: Float, text: String, textSize: Float, color: Int) {
        // Blank text is ignored and no snapshot is taken. x and y are world coordinates, as passed
        // to onTextRequested.
        if (text.isBlank()) return
        pushUndo()
        document.textItems.add(TextItem(document.newItemId(), x, y, text, textSize, color))
        onMutation()
    }

    fun addIconItem(x: Float, y: Float, glyph: String, size: Float) {
        // Same rules as addTextItem: a blank glyph adds nothing and leaves history untouched.
        if (glyph.isBlank()) return
        pushUndo()
        document.iconItems.add(IconItem(document.newItemId(), x, y, glyph, size))
        onMutation()
    }
    // endregion

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs on the first non-zero size only. A bounded page is fitted; otherwise any content is
        // fitted; otherwise the viewport resets to the origin at the centre.
        if (!viewportInitialized && w > 0 && h > 0) {
            viewportInitialized = true
            when {
                boundedToPage -> fitToPage()
                DocumentRenderer.contentBounds(document, 0f) != null -> fitContent()
                else -> resetViewport()
            }
        }
    }

    // region drawing
    override fun onDraw(canvas: Canvas) {
        // Layer order decides what covers what: background, items, the table being dragged,
        // committed strokes, the live ink and shape preview, then text items above all ink, then
        // the selection, lasso and eraser overlays.
        super.onDraw(canvas)
        canvas.drawColor(document.backgroundColor)

        // Visible world rect.
        val viewW = width / scale
        val viewH = height / scale
        val left = -offsetX / scale
        val top = -offsetY / scale
        val viewport = RectF(left, top, left + viewW, top + viewH)

        // Translating before scaling makes world point w land at offset + scale * w, the same
        // mapping that screenToWorld inverts.
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)

        // Background, then document items, the table being drawn, and strokes.
        DocumentRenderer.drawBackground(canvas, document, viewport)
        DocumentRenderer.drawItems(canvas, document)
        activeTable?.let { DocumentRenderer.drawTableItem(canvas, it) }
        DocumentRenderer.drawStrokes(canvas, document, pathCache, null)

        // Overlay while drawing: raw live points (zero lag), then the shape preview.
        drawActiveInk(canvas)
        activeShape?.let { DocumentRenderer.drawStroke(canvas, pathCache, it) }

        DocumentRenderer.drawTextItems(canvas, document)

        // Selection overlays
        drawSelectionOverlay(canvas)
        drawLasso(canvas)

        // Eraser cursor
        drawEraserCursor(canvas)

        // Undoes the world transform so the hover cursor and laser below are drawn at raw screen
        // coordinates.
        canvas.restore()

        // Hover cursor overlay in screen space
        drawHoverCursor(canvas)

        // Presentation laser pointer, drawn in screen space above the document.
        if (controller.presentationMode && controller.laserX >= 0f && controller.laserY >= 0f) {
            // Both laser circles are sized in dp so they look the same at any zoom. A coordinate
            // of -1 hides the laser.
            paint.style = Paint.Style.FILL; paint.color = Color.RED; paint.alpha = 220
            canvas.drawCircle(controller.laserX, controller.laserY, 14f * resources.displayMetrics.density, paint)
            paint.style = Paint.Style.STROKE; paint.color = Color.WHITE; paint.alpha = 255
            paint.strokeWidth = 2f * resources.displayMetrics.density
            canvas.drawCircle(controller.laserX, controller.laserY, 18f * resources.displayMetrics.density, paint)
        }
    }

    /** Draw the in-progress stroke from raw points so it tracks the pen with no spline lag. */
    private fun drawActiveInk(canvas: Canvas) {
        // Draws the points exactly as captured, at constant baseWidth; pressure is ignored here. A
        // single point becomes a filled dot whose diameter is baseWidth. The Path is rebuilt from
        // all points on every frame.
        val s = activeStroke ?: return
        val pts = s.points
        if (pts.isEmpty()) return
        if (pts.size == 1) {
            paint.style = Paint.Style.FILL
            paint.color = s.color
            canvas.drawCircle(pts[0].x, pts[0].y, s.baseWidth / 2f, paint)
            return
        }
        val path = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y) }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = s.baseWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = s.color
        canvas.drawPath(path, paint)
    }

    /**
     * Selected items get a translucent fill in world space. Shapes are drawn again as an outline 8
     * units wider in the highlight colour, passing a null cache so nothing is stored in pathCache.
     * Other strokes fill their built outline. Text uses its measured box, tables their rectangle,
     * and icons a circle whose diameter is their size.
     */
    private fun drawSelectionOverlay(canvas: Canvas) {
        if (selection.isEmpty()) return
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(60, 31, 111, 235)
        for (s in document.strokes) {
            // A shape is highlighted along its own outline, a little wider than drawn.
            if (s.id in selection && s.shape != null) DocumentRenderer.drawStroke(canvas, null, VectorStroke(s.id, s.tool, paint.color, s.baseWidth + 8f, s.points, s.shape))
            else if (s.id in selection) canvas.drawPath(StrokeGeometry.buildStrokePath(s), paint)
        }
        for (t in document.textItems) {
            if (t.id in selection) {
                val m = DocumentRenderer.textMetrics(t.text, t.textSize, t.maxWidth)
                val top = DocumentRenderer.textTop(t)
                canvas.drawRect(t.x, top, t.x + m[0], top + m[1], paint)
            }
        }
        for (t in document.tableItems) {
            if (t.id in selection) canvas.drawRect(t.x, t.y, t.x + t.w, t.y + t.h, paint)
        }
        for (i in document.iconItems) {
            if (i.id in selection) canvas.drawOval(
                RectF(i.x - i.size / 2, i.y - i.size / 2, i.x + i.size / 2, i.y + i.size / 2), paint
            )
        }
    }

    /**
     * Drawn as an open polyline. The fill pass still shades the enclosed area because filling a
     * path treats it as closed. The 2f stroke width is in world units, so the outline thickens as
     * you zoom in.
     */
    private fun drawLasso(canvas: Canvas) {
        if (lassoPoints.size < 2) return
        val path = Path().apply {
            moveTo(lassoPoints[0][0], lassoPoints[0][1])
            for (i in 1 until lassoPoints.size) lineTo(lassoPoints[i][0], lassoPoints[i][1])
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(40, 31, 111, 235)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.argb(180, 31, 111, 235)
        canvas.drawPath(path, paint)
    }

    /**
     * Drawn in world space, where a radius of eraserSize / 2 matches the radius passed to
     * Eraser.apply. A stroke width of 2 / scale keeps the outline about 2 px on screen. It appears
     * only with the ERASER tool, so a stylus-button erase shows no cursor.
     */
    private fun drawEraserCursor(canvas: Canvas) {
        if (controller.tool != Tool.ERASER) return
        // Only while an eraser position is known.
        val sx = if (lastEraserScreenX >= 0) lastEraserScreenX else return
        val sy = lastEraserScreenY
        // Convert screen → world so the cursor scales with the viewport zoom.
        val wx = (sx - offsetX) / scale
        val wy = (sy - offsetY) / scale
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f / scale
        paint.color = Color.argb(180, 244, 67, 54)
        canvas.drawCircle(wx, wy, controller.eraserSize / 2f, paint)
    }

    /**
     * Drawn in screen space. The radius converts half the world stroke width to pixels, with a 4
     * px minimum, so the circle previews the ink width at the current zoom.
     */
    private fun drawHoverCursor(canvas: Canvas) {
        if (!showHoverCursor || hoverX < 0 || hoverY < 0) return
        when (controller.tool) {
            Tool.PEN, Tool.HIGHLIGHTER -> {
                val color = if (controller.tool == Tool.HIGHLIGHTER) controller.highlighterColor else controller.penColor
                val width = if (controller.tool == Tool.HIGHLIGHTER) controller.highlighterWidth else controller.penWidth
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f
                paint.color = color
                val r = (width / 2f * scale).coerceAtLeast(4f)
                canvas.drawCircle(hoverX, hoverY, r, paint)
                // Center dot
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(80, 0, 0, 0)
                canvas.drawCircle(hoverX, hoverY, 2.5f, paint)
            }
            else -> { /* no hover for other tools */ }
        }
    }
    // endregion

    // region touch input
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Wall-clock time, compared against the stored tap, stylus and two-finger timestamps.
        val now = System.currentTimeMillis()

        // Presentation laser: tool-independent so live clicks/drags can update it.
        if (controller.presentationMode) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    controller.laserX = event.x; controller.laserY = event.y
                    invalidate(); return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    postDelayed({ controller.laserX = -1f; controller.laserY = -1f;
                        invalidate() }, 1200)
                    return true
                }
            }
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Double-tap detection (touch or stylus). Two taps within 300 ms and no drag → onDoubleTapTool.
                val isDoubleTap = now - lastSingleTap < 300 && !movedSinceDown
                if (isDoubleTap) onDoubleTapTool?.invoke()
                lastSingleTap = now

                val isStylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS

                // Palm rejection: non-stylus touches arriving right after pen contact are likely palm.
                if (!isStylus && now - lastStylusTime < 300) return true
                if (isStylus) lastStylusTime = now

                downScreenX = event.x; downScreenY = event.y
                movedSinceDown = false
                val w = screenToWorld(event.x, event.y)
                // Pen holding a stylus button inverts PEN/HIGHLIGHTER into the eraser
                // path for the duration of the contact, without touching the active tool.
                val stylusBtnErase = isStylus && isStylusButtonPressed(event) && (controller.tool == Tool.PEN || controller.tool == Tool.HIGHLIGHTER)
                if (stylusBtnErase) {
                    startEraseGesture(w, event)
                    return true
                }
                // Each branch sets up gesture state for its tool. TEXT, ICON, FORMULA and GRAPH
                // only report the world point and leave gesture at NONE.
                when (controller.tool) {
                    Tool.HAND -> { gesture = Gesture.PAN; startOffsetX = offsetX
                        startOffsetY = offsetY; panStartX = event.x; panStartY = event.y }
                    Tool.ERASER -> {
                        gesture = Gesture.ERASE; pushUndo(); eraserSamples.clear()
                        eraserSamples.add(floatArrayOf(w[0], w[1])); lastEraserScreenX = event.x; lastEraserScreenY = event.y
                    }
                    // With items already selected, any touch starts a drag rather than a new
                    // lasso. On lift, a drag that never moved clears the selection, so the next
                    // touch can start a lasso.
                    Tool.SELECT -> {
                        // If there is a selection, drag it; otherwise start lasso.
                        if (selection.isNotEmpty()) {
                            gesture = Gesture.DRAG_SELECT; dragSelectionMoved = false
                            dragLastWorldX = w[0]; dragLastWorldY = w[1]
                        } else {
                            gesture = Gesture.LASSO; lassoPoints.clear()
                            lassoPoints.add(floatArrayOf(w[0], w[1]))
                        }
                    }
                    Tool.TEXT -> { onTextRequested?.invoke(w[0], w[1]) }
                    Tool.ICON -> { onIconRequested?.invoke(w[0], w[1]) }
                    Tool.FORMULA -> { onFormulaRequested?.invoke(w[0], w[1]) }
                    Tool.GRAPH -> { onGraphRequested?.invoke(w[0], w[1]) }
                    Tool.SHAPE -> {
                        gesture = Gesture.SHAPE
                        // Both points begin at the down position. Moves update only the second,
                        // and finishShape keeps the shape only if the two end up at least 5 units
                        // apart.
                        activeShape = VectorStroke(document.newItemId(), StrokeTool.PEN,
                            controller.penColor, controller.penWidth,
                            mutableListOf(StrokePoint(w[0], w[1], 1f), StrokePoint(w[0], w[1], 1f)),
                            controller.shapeKind)
                    }
                    Tool.TABLE -> {
                        gesture = Gesture.TABLE
                        // Starts at zero size. Each move recomputes it as the rectangle between
                        // the down point and the pointer.
                        activeTable = TableItem(document.newItemId(), w[0], w[1], 0f, 0f, controller.tableRows, controller.tableCols)
                    }
                    else -> {
                        // Finger only draws when the user enabled finger drawing; otherwise pans.
                        if (!isStylus && !controller.fingerDrawing) {
                            gesture = Gesture.PAN; startOffsetX = offsetX; startOffsetY = offsetY
                            panStartX = event.x; panStartY = event.y
                        } else startStroke(w[0], w[1], event.getPressure(0))
                    }
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // While drawing a stroke, a finger touching down is treated as palm.
                if (gesture == Gesture.STROKE && event.getToolType(event.actionIndex) == MotionEvent.TOOL_TYPE_FINGER) {
                    return true // palm, ignore
                }
                // A quick second two-finger tap zooms to 100%.
                if (event.pointerCount == 2) {
                    if (now - lastTwoFingerTap < 350) {
                        zoom100()
                        lastTwoFingerTap = 0L
                        return true
                    }
                    lastTwoFingerTap = now
                }
                startPinch(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // During a pinch with two or more pointers, moves only zoom. Once a pointer lifts
                // the gesture becomes PAN, so this branch no longer matches.
                if (event.pointerCount >= 2 && gesture == Gesture.PINCH) { doPinch(event); return true }
                // Screen-pixel distance from the down point, used only for the 8 px movement flag
                // that the double-tap test reads.
                val moved = hypot((event.x - downScreenX).toDouble(), (event.y - downScreenY).toDouble()).toFloat()
                if (moved > 8f) movedSinceDown = true
                val w = screenToWorld(event.x, event.y)
                when (gesture) {
                    // Refreshing the stylus time on every move keeps palm rejection active for as
                    // long as the pen is drawing.
                    Gesture.STROKE -> { if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) lastStylusTime = now; extendStroke(w[0], w[1], event.getPressure(0)) }
                    Gesture.ERASE -> {
                        // Track screen position for the eraser cursor overlay.
                        lastEraserScreenX = event.x; lastEraserScreenY = event.y
                        val last = eraserSamples.lastOrNull()
                        // A sample is added only after moving more than a quarter of the eraser
                        // size in world units. Example: eraserSize 40 needs more than 10 units.
                        // Erasing starts once more than 3 samples exist, and Eraser.apply receives
                        // the whole trail each time because the list is not trimmed.
                        if (last == null || hypot((w[0] - last[0]).toDouble(), (w[1] - last[1]).toDouble()).toFloat() > controller.eraserSize * 0.25f) {
                            eraserSamples.add(floatArrayOf(w[0], w[1])); if (eraserSamples.size > 3) applyEraser()
                        }
                    }
                    Gesture.LASSO -> {
                        val last = lassoPoints.lastOrNull()
                        // Points closer than 1.5 world units to the previous one are skipped,
                        // which keeps the polygon small for drawLasso and finishLasso.
                        if (last == null || hypot((w[0] - last[0]).toDouble(), (w[1] - last[1]).toDouble()).toFloat() > 1.5f)
                            lassoPoints.add(floatArrayOf(w[0], w[1]))
                    }
                    Gesture.DRAG_SELECT -> {
                        // The delta is measured from the previous move's world point, so items
                        // follow the pointer. Example: moving from world (10, 10) to (14, 7)
                        // shifts every selected item by (4, -3). Stroke points are changed in
                        // place, so pathCache must be cleared.
                        val dx = w[0] - dragLastWorldX; val dy = w[1] - dragLastWorldY
                        if (selection.isNotEmpty()) {
                            // The first move of a drag takes the undo snapshot.
                            if (!dragSelectionMoved) pushUndo()
                            dragSelectionMoved = true; dragLastWorldX = w[0]; dragLastWorldY = w[1]
                            // Move all selected items
                            for (s in document.strokes) if (s.id in selection) for (p in s.points) { p.x += dx; p.y += dy }
                            for (t in document.textItems) if (t.id in selection) { t.x += dx; t.y += dy }
                            for (t in document.tableItems) if (t.id in selection) { t.x += dx; t.y += dy }
                            for (i in document.iconItems) if (i.id in selection) { i.x += dx; i.y += dy }
                            pathCache.clear(); onDirty?.invoke()
                        }
                    }
                    // The offset is the start offset plus the total finger travel, not an
                    // incremental sum, so rounding never accumulates. Bounds are applied after
                    // each move.
                    Gesture.PAN -> { offsetX = startOffsetX + (event.x - panStartX); offsetY = startOffsetY + (event.y - panStartY)
                        applyBoundedViewport() }
                    // Only the end point follows the pointer; the start stays at the down point.
                    Gesture.SHAPE -> activeShape?.let { it.points[1].x = w[0]; it.points[1].y = w[1] }
                    Gesture.TABLE -> activeTable?.let {
                        // The corner stays at the down point, whichever way the drag goes.
                        val down = screenToWorld(downScreenX, downScreenY); val sx = down[0]; val sy = down[1]
                        it.x = minOf(sx, w[0]); it.y = minOf(sy, w[1])
                        it.w = maxOf(sx, w[0]) - it.x; it.h = maxOf(sy, w[1]) - it.y
                    }
                    else -> {}
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Each gesture commits its own result. A lasso turns into a selection, and a
                // selection drag that never moved counts as a tap and deselects.
                when (gesture) {
                    Gesture.STROKE -> finishStroke()
                    Gesture.ERASE -> { applyEraser(); eraserSamples.clear(); lastEraserScreenX = -1f; lastEraserScreenY = -1f }
                    Gesture.LASSO -> finishLasso()
                    Gesture.DRAG_SELECT -> if (!dragSelectionMoved) selection.clear()
                    Gesture.SHAPE -> finishShape()
                    Gesture.TABLE -> finishTable()
                    else -> {}
                }
                // Reset for every gesture type, including ones cancelled by a pinch, so no table
                // preview outlives the touch.
                gesture = Gesture.NONE; activeTable = null
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // If we were pinching, one finger lifted → switch to pan so 2nd finger keeps panning
                if (gesture == Gesture.PINCH && event.pointerCount >= 2) {
                    val idx = event.actionIndex
                    val keep = if (idx == 0) 1 else 0
                    gesture = Gesture.PAN
                    startOffsetX = offsetX; startOffsetY = offsetY
                    panStartX = event.getX(keep); panStartY = event.getY(keep)
                }
                return true
            }
        }
        return true
    }

    /**
     * Offset and finger position at the start of a pan. Both pan paths and the pinch-to-pan switch
     * set these before any PAN move reads them.
     */
    private var startOffsetX = 0f
    private var startOffsetY = 0f
    private var panStartX = 0f
    private var panStartY = 0f

    /**
     * Picks highlighter or pen style from the current tool, and clamps pressure to 0.05..1 so a
     * zero reading still counts. The stroke id is reserved from the document now, and finishStroke
     * keeps it.
     */
    private fun startStroke(wx: Float, wy: Float, pressure: Float) {
        val isHl = controller.tool == Tool.HIGHLIGHTER
        val type = if (isHl) StrokeTool.HIGHLIGHTER else StrokeTool.PEN
        val color = if (isHl) controller.highlighterColor else controller.penColor
        val base = if (isHl) controller.highlighterWidth else controller.penWidth
        activeRawPoints.clear()
        activeRawPoints.add(StrokePoint(wx, wy, pressure.coerceIn(0.05f, 1f)))
        activeStroke = VectorStroke(document.newItemId(), type, color, base, activeRawPoints)
        gesture = Gesture.STROKE
        lastStrokeScreenX = downScreenX; lastStrokeScreenY = downScreenY
        invalidate()
    }

    /**
     * Points closer than 0.6 world units to the last one are dropped. Only the screen box around
     * the new segment is invalidated, padded by half the stroke width in pixels plus 4. Example:
     * baseWidth 4 at scale 2 pads by 8 px.
     */
    private fun extendStroke(wx: Float, wy: Float, pressure: Float) {
        val s = activeStroke ?: return
        val last = s.points.lastOrNull() ?: return
        if (hypot((wx - last.x).toDouble(), (wy - last.y).toDouble()).toFloat() < 0.6f) return
        s.points.add(StrokePoint(wx, wy, pressure.coerceIn(0.05f, 1f)))
        // Redraw only this new segment's bounding box (screen space), not the whole canvas.
        val sx = offsetX + scale * wx; val sy = offsetY + scale * wy
        val pad = (s.baseWidth * scale) / 2f + 4f
        val l = minOf(lastStrokeScreenX, sx) - pad; val t = minOf(lastStrokeScreenY, sy) - pad
        val r = maxOf(lastStrokeScreenX, sx) + pad; val b = maxOf(lastStrokeScreenY, sy) + pad
        invalidate(l.toInt(), t.toInt(), r.toInt(), b.toInt())
        lastStrokeScreenX = sx; lastStrokeScreenY = sy
    }

    /**
     * Runs the raw points through StrokeBuilder.buildStroke and keeps only the resulting points,
     * with the original id, tool, colour and width. The snapshot is taken before the add, so undo
     * returns to the state without this stroke. An empty stroke commits nothing.
     */
    private fun finishStroke() {
        val s = activeStroke
        activeStroke = null
        gesture = Gesture.NONE
        if (s != null && s.points.isNotEmpty()) {
            val finished = StrokeBuilder.buildStroke(s.id, s.tool, s.color, s.baseWidth, s.points)
            pushUndo() // capture prior state for undo
            document.strokes.add(VectorStroke(s.id, s.tool, s.color, s.baseWidth, finished.points.toMutableList()))
            onMutation()
        }
    }

    private fun isScribble(points: List<StrokePoint>): Boolean {
        if (points.size < 12) return false
        var xFlips = 0
        var yFlips = 0
        var xDir = 0
        var yDir = 0
        for (i in 1 until points.size) {
            val dx = points[i].x - points[i - 1].x
            val dy = points[i].y - points[i - 1].y
            if (abs(dx) > 3f) {
                val nd = if (dx > 0) 1 else -1
                if (xDir != 0 && nd != xDir) xFlips++
                xDir = nd
            }
            if (abs(dy) > 3f) {
                val nd = if (dy > 0) 1 else -1
                if (yDir != 0 && nd != yDir) yFlips++
                yDir = nd
            }
        }
        val maxFlips = max(xFlips, yFlips)
        val totalFlips = xFlips + yFlips

        // Require strong alternation on at least one axis (>=6 flips) AND many direction changes overall (>=8)
        if (maxFlips < 6) return false
        if (totalFlips < 8) return false

        // Density gate: total flips per unit path length.
        var len = 0f
        for (i in 1 until points.size) {
            len += hypot(
                (points[i].x - points[i - 1].x).toDouble(),
                (points[i].y - points[i - 1].y).toDouble()
            ).toFloat()
        }
        if (len <= 0f) return false
        val density = totalFlips / len
        return density >= 0.02f
    }

    /** Erase any strokes/text/icons/tables that the scribble path overlaps. Returns true if something was deleted. */
    private fun performScribbleDelete(points: List<StrokePoint>): Boolean {
        val trail = points.map { floatArrayOf(it.x, it.y) }
        val threshold = (controller.penWidth / 2f + 10f).coerceAtLeast(14f)
        val idsStrokes = mutableSetOf<Long>()
        val idsText = mutableSetOf<Long>()
        val idsIcons = mutableSetOf<Long>()
        val idsTables = mutableSetOf<Long>()
        for (s in document.strokes) {
            val b = s.bounds()
            if (b[2] > 0 && b[3] > 0 && Geometry.rectNearPath(b[0], b[1], b[2], b[3], trail, threshold))
                idsStrokes.add(s.id)
        }
        for (t in document.textItems) {
            val m = DocumentRenderer.textMetrics(t.text, t.textSize, t.maxWidth)
            if (m[0] > 0 && Geometry.rectNearPath(t.x - threshold, DocumentRenderer.textTop(t) - threshold,
                    m[0] + 2 * threshold, m[1] + 2 * threshold, trail, threshold))
                idsText.add(t.id)
        }
        for (i in document.iconItems) {
            if (Geometry.rectNearPath(i.x - i.size / 2, i.y - i.size / 2, i.size, i.size, trail, threshold))
                idsIcons.add(i.id)
        }
        for (tb in document.tableItems) {
            if (Geometry.rectNearPath(tb.x, tb.y, tb.w, tb.h, trail, threshold))
                idsTables.add(tb.id)
        }
        val total = idsStrokes.size + idsText.size + idsIcons.size + idsTables.size
        if (total == 0) return false
        pushUndo()
        if (idsStrokes.isNotEmpty()) document.strokes.removeAll { it.id in idsStrokes }
        if (idsText.isNotEmpty()) document.textItems.removeAll { it.id in idsText }
        if (idsIcons.isNotEmpty()) document.iconItems.removeAll { it.id in idsIcons }
        if (idsTables.isNotEmpty()) document.tableItems.removeAll { it.id in idsTables }
        pathCache.clear()
        onMutation()
        invalidate()
        return true
    }

    /**
     * A drag shorter than 5 world units is discarded without a snapshot, so a plain tap with the
     * shape tool adds nothing.
     */
    private fun finishShape() {
        val s = activeShape; activeShape = null; gesture = Gesture.NONE
        if (s != null && s.points.size >= 2) {
            val a = s.points[0]; val b = s.points[1]
            if (hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat() < 5f) return
            pushUndo(); document.strokes.add(s.copy()); onMutation()
        }
    }

    /**
     * Tables smaller than 5 world units in either direction are dropped, so a tap adds nothing and
     * leaves history unchanged.
     */
    private fun finishTable() {
        val t = activeTable; activeTable = null; gesture = Gesture.NONE
        if (t != null && t.w >= 5 && t.h >= 5) { pushUndo(); document.tableItems.add(t.copy()); onMutation() }
    }
    /**
     * activeShape and activeTable are previews drawn by onDraw. They enter the document only
     * through finishShape or finishTable.
     */
    private var activeShape: VectorStroke? = null
    private var activeTable: TableItem? = null

    /**
     * Eraser.apply is given the whole trail and a radius of half the eraser size, and reports
     * whether it changed the document. Only then are the caches cleared and listeners told. Undo
     * was already captured when the gesture began.
     */
    private fun applyEraser() {
        val modified = Eraser.apply(document, eraserSamples, controller.eraserSize / 2f)
        if (modified) {
            pathCache.clear()
            invalidate()
            onDirty?.invoke()
        }
    }

    /**
     * The last lasso point is dropped, and at least 3 must remain, so 4 have to be collected;
     * otherwise the selection is cleared. A stroke is selected if any of its points is inside,
     * text if its box centre is, a table if any corner is, and an icon if its centre is. The drag
     * anchor comes from whichever selected id the HashSet yields first.
     */
    private fun finishLasso() {
        if (lassoPoints.size >= 2) lassoPoints.removeAt(lassoPoints.lastIndex)
        if (lassoPoints.size < 3) { lassoPoints.clear(); selection.clear(); invalidate(); return }
        val poly = lassoPoints.toList(); lassoPoints.clear()
        selection.clear()
        // Select strokes whose any point is inside the polygon (cheap, good enough).
        for (s in document.strokes) if (s.points.any { Geometry.pointInPolygon(it.x, it.y, poly) }) selection.add(s.id)
        for (t in document.textItems) {
            val m = DocumentRenderer.textMetrics(t.text, t.textSize, t.maxWidth)
            val px = t.x + m[0] / 2; val py = DocumentRenderer.textTop(t) + m[1] / 2
            if (Geometry.pointInPolygon(px, py, poly)) selection.add(t.id)
        }
        for (t in document.tableItems) if (Geometry.pointInPolygon(t.x, t.y, poly) || Geometry.pointInPolygon(t.x + t.w, t.y, poly) || Geometry.pointInPolygon(t.x, t.y + t.h, poly) || Geometry.pointInPolygon(t.x + t.w, t.y + t.h, poly)) selection.add(t.id)
        for (i in document.iconItems) if (Geometry.pointInPolygon(i.x, i.y, poly)) selection.add(i.id)
        if (selection.isNotEmpty()) { val first = selection.first(); dragLastWorldX = hitAnchorX(first); dragLastWorldY = hitAnchorY(first) }
        invalidate()
    }

    /**
     * Searches strokes, then text, tables and icons for the id. A stroke's first point stands in
     * for its position, and 0 is returned when the id is not found.
     */
    private fun hitAnchorX(id: Long): Float =
        document.strokes.find { it.id == id }?.points?.first()?.x
            ?: document.textItems.find { it.id == id }?.x
            ?: document.tableItems.find { it.id == id }?.x
            ?: document.iconItems.find { it.id == id }?.x ?: 0f

    /**
     * Y counterpart of hitAnchorX, using the same search order and fallback.
     */
    private fun hitAnchorY(id: Long): Float =
        document.strokes.find { it.id == id }?.points?.first()?.y
            ?: document.textItems.find { it.id == id }?.y
            ?: document.tableItems.find { it.id == id }?.y
            ?: document.iconItems.find { it.id == id }?.y ?: 0f

    /**
     * Starting a pinch drops the in-progress stroke, shape, table, lasso, selection and eraser
     * trail without committing any of them. It records the finger midpoint, distance, scale and
     * offsets that doPinch measures against.
     */
    private fun startPinch(event: MotionEvent) {
        gesture = Gesture.PINCH
        activeStroke = null; activeRawPoints.clear(); activeShape = null; activeTable = null
        lassoPoints.clear(); selection.clear(); eraserSamples.clear()
        val x1 = event.getX(0); val y1 = event.getY(0); val x2 = event.getX(1); val y2 = event.getY(1)
        pinchDist = max(1f, hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat())
        pinchMidX = (x1 + x2) / 2f; pinchMidY = (y1 + y2) / 2f
        scaleStart = scale; offsetXStart = offsetX; offsetYStart = offsetY
    }
    /**
     * Midpoint of the two fingers when the pinch started, in screen pixels. It stays fixed for the
     * whole pinch.
     */
    private var pinchMidX = 0f; private var pinchMidY = 0f
    /**
     * Offsets when the pinch started, used together with scaleStart to find the world point under
     * the starting midpoint.
     */
    private var offsetXStart = 0f; private var offsetYStart = 0f

    /**
     * The new scale is the start scale times current distance over start distance, clamped to
     * 0.1..8. The world point under the starting midpoint stays fixed, so moving both fingers
     * together does not pan. Example: distance growing from 200 to 300 at scaleStart 1 gives a
     * scale of 1.5.
     */
    private fun doPinch(event: MotionEvent) {
        val x1 = event.getX(0); val y1 = event.getY(0); val x2 = event.getX(1); val y2 = event.getY(1)
        val d = max(1f, hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat())
        val ns = (scaleStart * d / pinchDist).coerceIn(0.1f, 8f)
        val wx = (pinchMidX - offsetXStart) / scaleStart; val wy = (pinchMidY - offsetYStart) / scaleStart
        scale = ns; offsetX = pinchMidX - scale * wx; offsetY = pinchMidY - scale * wy
        applyBoundedViewport()
        invalidate()
    }
    // endregion
}
