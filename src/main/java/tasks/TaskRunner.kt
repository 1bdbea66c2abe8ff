package tasks

/**
 * The owner a chat cache store is built on when it has no database: such a store keeps no
 * statement adapters and answers no queries.
 */
class TaskRunner
