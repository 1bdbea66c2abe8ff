/*
 * Shows a people search screen with a text field, chips for recent queries and a results list
 * built in code. search clears the list, shows a loading line and sends one request through
 * apiClient. That request is tracked both by requestSlot and by the searchGeneration counter, and
 * its callback renders only if both still match and the input still equals the query. showResults
 * draws either a message or one clickable row per person. onStop drops queued and in-flight work
 * and sets refreshOnResume, so onResume reruns the search for the current input.
 */
package com.obdavio.qinghuan.people

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.d_2
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess
import app.feed.ClickDispatcher
import app.feed.HomePerson
import app.feed.ImageLoader
import app.feed.InputWatcher
import views.ViewFinder
import databinding.ActivityBinding
import sollatix.ClickListener
import sollatix.DiscoveryPreferences
import sollatix.LazyFactory
import sollatix.PersonCache
import sollatix.SearchEditorActionListener

class SearchActivity : AppCompatActivity() {
    companion object{const val INITIAL_VALUE = 0}
    lateinit var binding: ActivityBinding
    /**
     * Bumped for every started or abandoned search, and a reply whose captured value differs is
     * ignored. Example: searches for "ab" then "abc" take values 1 and 2, so a late reply for "ab"
     * is dropped.
     */
    var searchGeneration = 0
    var searchScheduled = false
    /**
     * Set by onStop when work was interrupted, cleared by search, and read by onResume.
     */
    var refreshOnResume = false
    val apiClient by lazy(LazyFactory(this, 1))
    val historyStore by lazy(LazyFactory(this, 0))
    val mainHandler = Handler(Looper.getMainLooper())
    internal val requestSlot = ApiRequestSlot()
    val pendingSearch = d_2(this, 9)
    /**
     * Multiplies by screen density and truncates toward zero; at density 2.625, dp(14) is 36.75,
     * giving 36.
     */
    fun dp(dpValue: Int): Int = (dpValue * resources.displayMetrics.density).toInt()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_search, null, false)
        // Fails with the resource name of the first view missing from the layout
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val backButton = ViewFinder.findChildView(view, R.id.backButton) as TextView? ?: missingView(R.id.backButton)
        val clearRecent = ViewFinder.findChildView(view, R.id.clearRecent) as TextView? ?: missingView(R.id.clearRecent)
        val recentChips = ViewFinder.findChildView(view, R.id.recentChips) as LinearLayout? ?: missingView(R.id.recentChips)
        val recentSection = ViewFinder.findChildView(view, R.id.recentSection) as LinearLayout? ?: missingView(R.id.recentSection)
        val resultTitle = ViewFinder.findChildView(view, R.id.resultTitle) as TextView? ?: missingView(R.id.resultTitle)
        val resultsContainer = ViewFinder.findChildView(view, R.id.resultsContainer) as LinearLayout? ?: missingView(R.id.resultsContainer)
        val searchInput = ViewFinder.findChildView(view, R.id.searchInput) as EditText? ?: missingView(R.id.searchInput)
        // Built only after every lookup succeeded; the root is cast to LinearLayout, so any other
        // root type throws ClassCastException.
        binding = ActivityBinding(view as LinearLayout, backButton, clearRecent, recentChips, recentSection,
            resultTitle, resultsContainer, searchInput)
        setContentView(view)
        binding.backButton.setOnClickListener(ClickListener(this, 0))
        binding.clearRecent.setOnClickListener(ClickListener(this, 1))
        binding.searchInput.addTextChangedListener(InputWatcher(this, 1))
        binding.searchInput.setOnEditorActionListener(SearchEditorActionListener(this, 0))
        // A non-empty "query" extra is placed in the input; with none or an empty one, search("")
        // sets the empty state directly.
        val query = intent.getStringExtra("query").orEmpty()
        if (query.isNotEmpty())
            binding.searchInput.setText(query)
        else
            search("")
        // Runs after the input is filled, so the section visibility reflects a prefilled query.
        renderRecentChips()
    }

    override fun onDestroy() {
        // Clears every queued callback and message on the main handler, pendingSearch included,
        // and cancels the active request before teardown.
        mainHandler.removeCallbacksAndMessages(null)
        requestSlot.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Returns early if onCreate never reached the binding assignment, since the lines below
        // read binding.
        if (!::binding.isInitialized)
            return
        renderRecentChips()
        if (refreshOnResume) {
            refreshOnResume = false
            search(binding.searchInput.text.toString())
        }
    }

    override fun onStop() {
        // Drops any pendingSearch still queued; if a search was marked scheduled, it is rerun on
        // resume instead.
        mainHandler.removeCallbacks(pendingSearch)
        if (searchScheduled) {
            searchScheduled = false
            refreshOnResume = true
        }
        // When cancel reports true, the generation bump makes any late callback fail its check,
        // and the search is repeated in onResume.
        if (requestSlot.cancel()) {
            searchGeneration++
            refreshOnResume = true
        }
        super.onStop()
    }

    /**
     * Rebuilds the chip row from the stored recent queries on each call; the first chip has no
     * start margin and later ones get 8dp. The section is hidden when there is no history or the
     * input holds non-blank text.
     */
    fun renderRecentChips() {
        val queries = (historyStore as DiscoveryPreferences).currentState().recentQueries
        binding.recentChips.removeAllViews()
        queries.forEachIndexed { index, query ->
            binding.recentChips.addView(TextView(this).apply {
                text = query
                gravity = Gravity.CENTER
                minWidth = dp(72)
                setPadding(dp(14), 0, dp(14), 0)
                setTextColor(Color.parseColor("#5B5260"))
                textSize = 13f
                setBackgroundResource(R.drawable.dynamic_more_background)
                isClickable = true
                isFocusable = true
                contentDescription = "再次搜索$query"
                setOnClickListener(ClickDispatcher(query, this@SearchActivity, 8))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply {
                if (index > 0)
                    marginStart = dp(8)
            })
        }
        binding.recentSection.visibility = if (queries.isEmpty() || binding.searchInput.text.toString().trim().isNotEmpty())
            View.GONE
        else
            View.VISIBLE
    }

    fun search(value: String) {
        // Any explicit search replaces a pending resume refresh.
        refreshOnResume = false
        val query = value.trim()
        // Same visibility rule as renderRecentChips, but judged from the trimmed argument rather
        // than the field.
        binding.recentSection.visibility = if (query.isNotEmpty() || (historyStore as DiscoveryPreferences).currentState().recentQueries.isEmpty())
            View.GONE
        else
            View.VISIBLE
        binding.resultTitle.text = "搜索结果"
        binding.resultsContainer.removeAllViews()
        // A blank query cancels the slot and bumps the generation so an older reply cannot
        // overwrite the empty state, then shows the no-results text.
        if (query.isEmpty()) {
            requestSlot.cancel()
            searchGeneration++
            showResults("", emptyList())
            return
        }
        binding.resultsContainer.addView(TextView(this).apply {
            text = "正在加载…"
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.qinghuan_muted))
            textSize = 14f
            minHeight = dp(120)
        })
        // Two tokens are kept: the counter value taken here and the slot id from begin(), and a
        // reply must match both.
        val currentGeneration = ++searchGeneration
        val generation = requestSlot.begin()
        requestSlot.attach(generation, (apiClient as QinghuanApiClient).searchPeople(query) { result ->
            runOnUiThread {
                // Drops the reply if the slot rejects this id, the activity is closing, a newer
                // search began, or the trimmed input changed; a reply for "ab" arriving while the
                // field reads "abc" is ignored.
                if (!requestSlot.complete(generation) || isFinishing || isDestroyed || searchGeneration != currentGeneration || binding.searchInput.text.toString().trim() != query)
                    return@runOnUiThread
                // Success passes a blank error, so an empty result list shows the no-results text;
                // failure passes the message, or "" when it is null.
                result.onSuccess { showResults("", it) }
                    .onFailure { error ->
                        showResults(error.message.orEmpty(), emptyList())
                    }
            }
        })
    }
    /**
     * Replaces the list contents. An empty list shows one centred line: the no-results text when
     * error is blank, otherwise a failure text containing error, so a failure with no message also
     * reads as no results.
     */
    fun showResults(error: String, result: List<HomePerson>) {
        binding.resultsContainer.removeAllViews()
        if (result.isEmpty()) {
            binding.resultsContainer.addView(TextView(this).apply {
                text = if (error.isBlank()) "暂无搜索结果" else "加载失败\n$error\n请稍后重试。"
                gravity = Gravity.CENTER
                setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                setTextColor(getColor(R.color.qinghuan_muted))
                textSize = 14f
                minHeight = dp(170)
            })
            return
        }
        result.forEach { person ->
            binding.resultsContainer.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(120)
                setPadding(dp(13), dp(12), dp(13), dp(12))
                setBackgroundResource(R.drawable.search_result_background)
                isClickable = true
                isFocusable = true

                // Joins name with age, subtitle and online state with full-width commas, skipping
                // blank parts; with a blank subtitle, an online person aged 25 reads
                // "<name>，25岁，在线".
                val imageSummary = listOf(
                    "${person.displayName}，${person.age}岁",
                    PersonCache.buildSubtitle(person),
                    if (person.online) "在线" else "离线"
                )
                    .filter { it.isNotBlank() }
                    .joinToString("，")
                contentDescription = imageSummary

                setOnClickListener(ClickDispatcher(this@SearchActivity, person, 9))

                ImageView(this@SearchActivity).apply {
                    ImageLoader.loadRemoteImage(this@SearchActivity, this, person.imageUrl, person.imageRes)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    background = getDrawable(R.drawable.dynamic_avatar_circle)
                    // ImageView has no addView, so this call resolves to the enclosing row and
                    // adds the avatar itself at 58dp square.
                    addView(this, LinearLayout.LayoutParams(dp(58), dp(58)))
                }

                // Text column, added with width 0 and weight 1 so it takes the space left between
                // the avatar and the 44dp caret.
                LinearLayout(this@SearchActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, dp(6), 0)

                    TextView(this@SearchActivity).apply {
                        text = "${person.displayName}  ${person.age}"
                        setTextColor(Color.parseColor("#302832"))
                        textSize = 16f
                        setTypeface(typeface, Typeface.BOLD)
                    }.also(::addView)

                    TextView(this@SearchActivity).apply {
                        // Same parts as the description minus the name, joined by spaced middle
                        // dots, with blank parts dropped.
                        text = listOf(
                            PersonCache.buildSubtitle(person),
                            if (person.online) "在线" else "离线"
                        )
                            .filter { it.isNotBlank() }
                            .joinToString("  ·  ")
                        setTextColor(Color.parseColor("#817883"))
                        textSize = 11f
                    }.also(::addView)

                    TextView(this@SearchActivity).apply {
                        text = person.bio
                        setTextColor(Color.parseColor("#655B67"))
                        textSize = 12f
                        maxLines = 2
                    }.also(::addView)

                }.also { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }

                ImageView(this@SearchActivity).apply {
                    setImageResource(R.drawable.ic_ph_caret_gray)
                    setPadding(dp(13), dp(13), dp(13), dp(13))
                    // Decorative caret with no description; the row's own contentDescription
                    // covers the entry.
                    contentDescription = null
                    addView(this, LinearLayout.LayoutParams(dp(44), dp(48)))
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) })
        }
    }
}
