// Plain stand-in for U9 (see Q9/Types.kt): the status that a captured type carries.
package U9

class b_2
