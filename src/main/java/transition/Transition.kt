package transition

class Transition(val info: Any?)
