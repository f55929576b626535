package org.pelvizo.research.grants

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class GrantsExampleApplication
