package model

/** The left or right side of a composite model. */
class ModelPart
