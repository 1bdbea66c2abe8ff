// Stands for an obfuscated type of the vendor SDK code merged into app/util2/AppUtils.kt (AMap location), which
// no registry serves. AppUtils only names it in abstract signatures; no member is called.
package input

interface InputType
