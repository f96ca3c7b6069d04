package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/**
 * OMQuery is the class for querying out and retrieving one or more objects from an object store.
 */
class OMQuery<OMObjectType: OMObject>(
    private val objectType: KClass<OMObjectType>
) {

    // MARK: Request Low-Level Properties

    private var endPoint: String

    private var _resultObjects: MutableList<OMObjectType> = mutableListOf()

    /**
     * Returns a copy, so callers can't change the accumulated results.
     */
    val resultObjects: List<OMObjectType>
        get() = _resultObjects.toList()

    var results: Array<OMReference<OMObjectType>> = arrayOf()

    /**
     * Closures added here without a matching filterQuery entry only filter on the client, after
     * the server has applied the limit.
     */
    var filterFunctions: MutableList<(OMObjectType) -> Boolean> = mutableListOf()

    // MARK: Query Configurations
    private var pageIndex: Int = 0

    var sortQuery: String? = null

    var searchQuery: String? = null
        private set

    var cachePolicy: CachePolicy = CachePolicy.RELOAD_IGNORING_LOCAL_CACHE_DATA
        private set

    var filterQuery: MutableList<String> = mutableListOf()

    var includeQuery: MutableList<String> = mutableListOf()

    var sortDirection: SortDirection<OMObjectType, Comparable<*>?>? = null

    var sortDirections: Array<SortDirection<OMObjectType, Comparable<*>?>> = arrayOf()

    /**
     * Sent as page[size], and also used as the short-page threshold that ends paging.
     */
    private var limit: Int = 500

    // MARK: Results Monitoring
    var hasNextPage: Boolean = true
        private set

    /// Creates a query for retrieving out a set of an OMObject type.
    init {
        // The element type's companion object must implement UniverseSyncSupporting. Otherwise
        // this cast throws during construction, including when there is no companion.
        val companionObject = objectType.companionObjectInstance as OMObjectProtocol.UniverseSyncSupporting
        this.endPoint = companionObject.path
    }

    /// Creates a relationship query for a set of OMObject type to an OMObject target.
    /// `keyPath` is the keyPath of the relationship to the target.
    /// `relatedToObject` is an object living in the universe to perform the query against.
    constructor(objectType: KClass<OMObjectType>, keyPath: KProperty1<out OMObject?, Any?>, relatedToObject: OMObject) : this(
        objectType
    ) {

        val companionObject = relatedToObject::class.companionObjectInstance as OMObjectProtocol.UniverseSyncSupporting

        // The primary constructor's init has already set endPoint from objectType. This overwrites
        // it with a nested path, e.g. "<parent path>/<parent id>/<property name>".
        this.endPoint = "${companionObject.path}/${relatedToObject.id}/${keyPath.name}"
    }

    /// Replaces the current cache policy with `cachePolicy` and returns the instance.
    fun withCachePolicy(cachePolicy: CachePolicy): OMQuery<OMObjectType> {
        this.cachePolicy = cachePolicy
        return this
    }

    /// Sets the search query and returns the instance.
    ///
    /// By default, the SDK will perform no searching and return unindexed results.
    fun search(query: String): OMQuery<OMObjectType> {
        this.searchQuery = query
        return this
    }

    /// Sets the upper-bound of results to return for queries from the server and returns the instance.
    fun limit(itemCount: Int): OMQuery<OMObjectType> {
        this.limit = itemCount
        return this
    }

    /// Initiates the query asynchronously.  Calls completion with the error in the case that the request fails,
    /// otherwise with null once the results have been appended.
    fun execute(completion: (error: Exception?) -> Unit):OMQuery<OMObjectType> {
        val queryItems: MutableList<UrlQueryItem> = mutableListOf()
        // Page numbers start at 0. nextResults increments the index before each further request.
        queryItems.add(UrlQueryItem("page[size]", "${this.limit}"))
        queryItems.add(UrlQueryItem("page[number]", "${this.pageIndex}"))

        if (this.filterQuery.isNotEmpty()) {
            // Each filter's query becomes one AND term, e.g. ["a", "b"] gives "(a AND b)".
            queryItems.add(UrlQueryItem("filter", "(${this.filterQuery.joinToString(" AND ")})"))
        }

        this.sortQuery?.let {
            queryItems.add(UrlQueryItem("sort", it))
        }

        this.searchQuery?.let {
            queryItems.add(UrlQueryItem("search", it))
        }

        if (this.includeQuery.isNotEmpty()) {
            queryItems.add(UrlQueryItem("include", this.includeQuery.joinToString(",")))
        }
        val path = ClientPath(this.endPoint, queryItems.toTypedArray())
        OMUniverse.shared().apiClient?.send(
            method = RequestMethod.GET,
            path = path
        ) { response: JSONObject?, error: OMApiError? ->
            if (error != null) {
                completion(error)
                return@send
            }

            if (response == null) {
                completion(error)
                return@send
            }

            var resultObjects: List<OMObjectType>? = null
            try {
                resultObjects = OMUniverse.shared().apiClient?.objectsFromResponse(objectType, response)
            } catch (e: DeserializationException) {
                resultObjects = listOf()
            }

            // Paging stops on a short page. The count is taken before client-side filtering, so
            // filtered-out items don't end paging early. A deserialization failure or a missing
            // API client counts as zero and also ends paging.
            if ((resultObjects?.size ?: 0) < this.limit) {
                this.hasNextPage = false
            }

            resultObjects?.forEach {
                // Every deserialized object is touched, including those the client-side filters
                // later drop.
                OMUniverse.shared().touch(it)
            }

            // Combines every client-side filter with AND. The empty case is handled separately
            // because reduce throws on an empty list.
            val filterClosure = if (this.filterFunctions.isEmpty()) {
                null
            } else {
                this.filterFunctions.reduce { acc, closure ->
                    { item -> acc(item) && closure(item) }
                }
            }

            // invoke client-side filter
            val finalResults = filterClosure?.let {
                // Server results are filtered again locally, so only objects that pass every
                // registered closure are kept.
                resultObjects?.filter(filterClosure)
            } ?: resultObjects ?: listOf()

            // append to all results
            this._resultObjects.addAll(finalResults)

            // Rebuilt from every object gathered so far, not just this page, so results always
            // mirrors resultObjects.
            this.results = this._resultObjects.map { OMReference(it) }.toTypedArray()
            completion(null)
        }
        return this
    }

    /// Increments the query by one page size and executes the query.
    ///
    /// If you wish to use this, first set an appropriate query limit with limit().
    ///
    /// - Parameter completion: The completion handler, execution/error block
    fun nextResults(completion: (error: Exception?) -> Unit) {
        // Once a short page has been seen, no request is made and completion gets null
        // immediately.
        if (this.hasNextPage) {
            this.pageIndex++

            this.execute(completion)
        } else {
            completion(null)
        }
    }

    /// Adds a filter to a query.
    fun <ValueType> filter(filter: Filter<OMObjectType, ValueType>): OMQuery<OMObjectType> {
        this.filterQuery.add(filter.getQuery())
        this.filterFunctions.add(filter.getFilterFunction())
        return this
    }

    /// Adds a filter to a query with OR.
    /// This is NOT a range, that is use lessThan and moreThan in 2 filters.
    fun <T, U>  filter(filter: Filter<OMObjectType, T>, or: Filter<OMObjectType, U>): OMQuery<OMObjectType> {
        // Parenthesised so the OR pair stays a single term when joined with other filters by AND.
        this.filterQuery.add("(${filter.getQuery()} OR ${or.getQuery()})")

        // TODO: Create functions for each filter types
        val closure = { item: OMObjectType -> filter.getFilterFunction().invoke(item) || or.getFilterFunction().invoke(item)}

        this.filterFunctions.add(closure)
        return this
    }


    /// Adds multiple filters (must all be of the same value type) to a query, joined by OR
    fun <T> filterAny(filters: Array<Filter<OMObjectType, T>>): OMQuery<OMObjectType> {
        // At least one filter is required, because the reduce below throws on an empty array. The
        // OR expression is wrapped in parentheses for the same AND-join reason as filter(_, or:).
        val query = filters.map { it.getQuery() }
        this.filterQuery.add("(${query.joinToString(" OR ")})")

        // TODO: Create functions for each filter types
        val closure = filters.map { filter -> filter.getFilterFunction() }.reduce { acc, closure ->
            { item -> acc(item) || closure(item) }
        }
        this.filterFunctions.add(closure)
        return this
    }

    /// Adds properties for the API server to populate related properties on target OMObject and returns the query instance.
    /// This optional query is used when you need to retrieve certain relationships immediately
    /// to avoid having to turn the fetch into two lookups.
    ///
    /// Example:
    /// - If you look up object A, and later you'd like to immediately like object B related to object A, you
    /// can pass that property as an include to this call.
    /// - Then when you output `query.results` after the query has finished, object A will contain the value of object B
    /// in the relationship provided as opposed to a reference.
    fun include(properties: Array<KProperty1<OMObjectType, Any?>>): OMQuery<OMObjectType> {
        val keys = properties.map { it.name }
        this.includeQuery.addAll(keys)
        return this
    }

    /// Adds include a properties for the API server to populate related properties on target OMObject and returns the query instance.
    /// This optional query is used when you need to retrieve certain relationships immediately
    /// to avoid having to turn the fetch into two lookups.
    ///
    /// Example:
    /// - If you look up object A, and later you'd like to immediately like object B related to object A, you
    /// can pass that property as an include to this call.
    /// - Then when you output `query.results` after the query has finished, object A will contain the value of object B
    /// in the relationship provided as opposed to a reference.
    fun includeNamed(properties: Array<String>): OMQuery<OMObjectType> {
        this.includeQuery.addAll(properties)
        return this
    }

    /// Updates the sort query to correspond to the provided sort direction and value getter and returns the instance.
    /// This sort query will send server-side ordering qualifications for the query.
    /// Replaces any sort query that was set before.
    fun sort(direction: SortDirection<OMObjectType, Comparable<*>?>): OMQuery<OMObjectType> {
        // TODO: Check if order by the name works for the getter fields
        val directionQuery = when(direction) {
            is SortDirection.Ascending -> direction.property.name
            is SortDirection.Descending -> "-${direction.property.name}"
        }
        // sort and sortArray both write sortQuery, so whichever is called last decides the server
        // ordering.
        this.sortQuery = directionQuery
        this.sortDirection = direction
        return this
    }

    /// Updates the sort query to correspond to the provided sort direction and value getter for each item, in Array order, and returns the instance.
    /// This sort query will send server-side ordering qualifications for the query.
    /// Replaces any sort query that was set before.
    fun sortArray(properties: Array<SortDirection<OMObjectType, Comparable<*>?>>): OMQuery<OMObjectType> {
        // Builds a comma-separated list in array order, with "-" marking descending. For example,
        // [Ascending(name), Descending(date)] gives "name,-date". An empty array gives null, which
        // clears any earlier sort.
        val directionQuery = properties.fold<SortDirection<OMObjectType, Comparable<*>?>, String?>(null) { acc, itemSortOrder ->
            var query: String? = null
            when(itemSortOrder) {
                is SortDirection.Ascending -> {
                    query = acc?.let {
                        "$it,${itemSortOrder.property.name}"
                    } ?: itemSortOrder.property.name
                }
                is SortDirection.Descending -> {
                    query = acc?.let {
                        "$it,-${itemSortOrder.property.name}"
                    } ?: "-${itemSortOrder.property.name}"
                }
                else -> query = acc
            }
            return@fold query
        }

        // sortDirection set by sort() is left as it was.
        this.sortQuery = directionQuery
        this.sortDirections = properties
        return this
    }

    /// MARK - Support Methods

    enum class CachePolicy {
        RELOAD_IGNORING_LOCAL_CACHE_DATA,
        RETURN_CACHE_DATA_ELSE_LOAD,
        RETURN_CACHE_DATA_DONT_LOAD,
        RETURN_CACHE_DATA_THEN_LOAD
    }
}
