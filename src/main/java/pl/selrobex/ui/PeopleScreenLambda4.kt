package pl.selrobex.ui
